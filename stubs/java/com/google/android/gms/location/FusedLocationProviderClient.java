// Stand-in for Google Play services' location API (com.google.android.gms.location.FusedLocationProviderClient):
// the real library needs Google Play services on the device, which Robolectric lacks. Updates come from
// the device's LocationManager (GPS provider) on the given looper, one LocationResult per fix, and stop by
// themselves after the request's number of updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Relay> ACTIVE = new IdentityHashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Replaces any earlier request of the callback. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        Relay relay = new Relay(callback, request.numUpdates);
        ACTIVE.put(callback, relay);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, relay, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Relay relay = ACTIVE.remove(callback);
        if (relay != null) manager.removeUpdates(relay);
        return Tasks.forResult(null);
    }

    private final class Relay implements LocationListener {
        final LocationCallback callback;
        int remaining;

        Relay(LocationCallback callback, int numUpdates) {
            this.callback = callback;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (--remaining == 0) removeLocationUpdates(callback);
            callback.onLocationResult(new LocationResult(location));
        }
    }
}
