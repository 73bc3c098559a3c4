// Stand-in for Google Play services' maps API (com.google.android.gms.maps.SupportMapFragment): the real
// library needs Google Play services on the device, which Robolectric lacks. Its view is a plain
// FrameLayout holding the markers and info window of its GoogleMap; no map tiles are drawn.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return map.attach(inflater.getContext());
    }

    /** Hands the map to the callback on the main thread once the map view has been laid out. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.whenReady(callback);
    }
}
