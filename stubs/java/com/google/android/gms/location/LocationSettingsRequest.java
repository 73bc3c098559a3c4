// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationSettingsRequest):
// the real library needs Google Play services on the device, which Robolectric lacks. The settings check
// looks at the GPS provider only, so the requests are not kept.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
