// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.BitmapDescriptor): the
// real library needs Google Play services on the device, which Robolectric lacks. A marker icon; here a
// colour, which the map view paints its marker squares with.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The ARGB colour of a default marker of this hue. */
    public int getColor() {
        return Color.HSVToColor(new float[]{hue, 1f, 1f});
    }
}
