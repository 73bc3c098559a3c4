// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationCallback): the
// real library needs Google Play services on the device, which Robolectric lacks. Receives location fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
