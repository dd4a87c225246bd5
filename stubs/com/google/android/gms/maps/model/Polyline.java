// Stand-in for Google Play services maps' Polyline (com.google.android.gms.maps.model.Polyline):
// a line that a GoogleMap holds until it is removed.
package com.google.android.gms.maps.model;

public final class Polyline {

    private final Runnable onRemove;

    /** Made by GoogleMap.addPolyline; onRemove takes the line off its map. */
    public Polyline(Runnable onRemove) {
        this.onRemove = onRemove;
    }

    public void remove() {
        onRemove.run();
    }
}
