// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.LatLngBounds): the
// real library needs Google Play services on the device, which Robolectric lacks. A rectangle given by
// its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
