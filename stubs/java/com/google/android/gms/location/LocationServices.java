// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationServices):
// the real library needs Google Play services on the device, which Robolectric lacks. Hands out the
// clients, which work on the device's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
