// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationSettingsResponse):
// the real library needs Google Play services on the device, which Robolectric lacks. The result of a
// successful settings check.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
