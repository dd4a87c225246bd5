// Stand-in for Google Play services' location LocationListener (com.google.android.gms.location.LocationListener):
// told each new fix that FusedLocationProviderApi.requestLocationUpdates asked for.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
