// Stand-in for Google Play services' maps API (com.google.android.gms.maps.model.Marker): the real
// library needs Google Play services on the device, which Robolectric lacks. A marker on a GoogleMap;
// equal only to itself.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that shows the marker. */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);
    }

    private final String title;
    private final String snippet;
    private final Host host;

    public Marker(String title, String snippet, Host host) {
        this.title = title;
        this.snippet = snippet;
        this.host = host;
    }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void remove() { host.remove(this); }

    public void showInfoWindow() { host.showInfoWindow(this); }
}
