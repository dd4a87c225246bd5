// Stand-in for Google Play services maps' OnMapReadyCallback (com.google.android.gms.maps.OnMapReadyCallback):
// told once a SupportMapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
