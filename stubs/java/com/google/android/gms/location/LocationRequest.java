// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationRequest): the
// real library needs Google Play services on the device, which Robolectric lacks. What updates to ask for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 3600000L;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /** Only the GPS provider is used, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
