// Stand-in for Google Play services' location API (com.google.android.gms.location.SettingsClient): the
// real library needs Google Play services on the device, which Robolectric lacks. The check asks the
// device's LocationManager whether the GPS provider is enabled; when it is off, the task fails with a
// ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the location source settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /** Completes on the main thread; listeners added with or without an Activity run there too. */
    public Task<LocationSettingsResponse> checkLocationSettings(final LocationSettingsRequest request) {
        final TaskCompletionSource<LocationSettingsResponse> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationManager manager = (LocationManager) context.getApplicationContext()
                        .getSystemService(Context.LOCATION_SERVICE);
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    source.setResult(new LocationSettingsResponse());
                    return;
                }
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                source.setException(new ResolvableApiException(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        "Location settings are not satisfied", resolution)));
            }
        });
        return source.getTask();
    }
}
