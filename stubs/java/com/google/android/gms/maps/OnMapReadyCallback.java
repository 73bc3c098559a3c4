// Stand-in for Google Play services' maps API (com.google.android.gms.maps.OnMapReadyCallback): the real
// library needs Google Play services on the device, which Robolectric lacks. Receives the GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
