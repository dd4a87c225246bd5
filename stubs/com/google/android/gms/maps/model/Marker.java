// Stand-in for Google Play services maps' Marker (com.google.android.gms.maps.model.Marker):
// a marker that a GoogleMap holds; equal only to itself.
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;
    private final Runnable onRemove;

    /** Made by GoogleMap.addMarker; onRemove takes the marker off its map. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        onRemove.run();
    }
}
