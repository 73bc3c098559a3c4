// Stand-in for Google Play services' location API (com.google.android.gms.location.FusedLocationProviderClient):
// the real library needs Google Play services on the device, which Robolectric lacks. Updates come from
// the device's LocationManager (GPS provider) on the given looper, one LocationResult per fix, and stop by
// themselves after the request's number of updates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, Relay> ACTIVE = new IdentityHashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Replaces any earlier request of the callback; the task fails when the provider refuses it. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        if (looper == null) looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
        }
        removeLocationUpdates(callback);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Relay relay = new Relay(manager, callback, request.getNumUpdates());
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    relay, looper);
            synchronized (ACTIVE) {
                ACTIVE.put(callback, relay);
            }
            source.setResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Relay relay;
        synchronized (ACTIVE) {
            relay = ACTIVE.remove(callback);
        }
        if (relay != null) relay.manager.removeUpdates(relay);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private static final class Relay implements LocationListener {
        final LocationManager manager;
        final LocationCallback callback;
        int remaining;

        Relay(LocationManager manager, LocationCallback callback, int numUpdates) {
            this.manager = manager;
            this.callback = callback;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0) return;
            if (--remaining == 0) {
                manager.removeUpdates(this);
                synchronized (ACTIVE) {
                    if (ACTIVE.get(callback) == this) ACTIVE.remove(callback);
                }
            }
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
