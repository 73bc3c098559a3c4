// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.LatLng): the real
// library needs Google Play services on the device, which Robolectric lacks. A latitude/longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
