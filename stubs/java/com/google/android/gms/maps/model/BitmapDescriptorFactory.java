// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.BitmapDescriptorFactory):
// the real library needs Google Play services on the device, which Robolectric lacks. Makes marker icons.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
