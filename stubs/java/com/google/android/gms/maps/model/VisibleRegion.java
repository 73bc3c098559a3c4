// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.VisibleRegion): the
// real library needs Google Play services on the device, which Robolectric lacks. The area the map view
// shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
