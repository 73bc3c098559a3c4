// Stand-in for Google Play services' location API (com.google.android.gms.location.LocationSettingsStatusCodes):
// the real library needs Google Play services on the device, which Robolectric lacks. The status codes of
// a settings check; RESOLUTION_REQUIRED (6) comes from CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    private LocationSettingsStatusCodes() {
    }
}
