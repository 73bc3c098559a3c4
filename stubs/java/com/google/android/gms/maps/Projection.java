// Stand-in for Google Play services' maps API (com.google.android.gms.maps.Projection): the real library
// needs Google Play services on the device, which Robolectric lacks. The visible region of the map at the
// time GoogleMap.getProjection was called.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
