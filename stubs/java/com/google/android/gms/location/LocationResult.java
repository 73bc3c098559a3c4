// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationResult): the
// real library needs Google Play services on the device, which Robolectric lacks. The fix of one update.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
