// Stand-in for Google Play services maps' UiSettings (com.google.android.gms.maps.UiSettings):
// whether the map shows its zoom buttons and its my-location button.
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    /**
     * Off by default here, unlike real UiSettings.
     */
    private boolean zoomControlsEnabled;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.refreshControls();
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.refreshControls();
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
