// Stand-in for Google Play services maps' BitmapDescriptor (com.google.android.gms.maps.model.BitmapDescriptor):
// names the image of a marker; here a drawable resource that the stand-in map view draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource, read by the stand-in map view when it draws the marker. */
    public int getResourceId() {
        return resourceId;
    }
}
