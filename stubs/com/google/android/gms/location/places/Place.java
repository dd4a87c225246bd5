// Stand-in for Google Places' Place (com.google.android.gms.location.places.Place):
// a place from the place server's details: its address and position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private final String address;
    private final LatLng latLng;

    Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    /** The formatted address; a String, as callers cast it. */
    public CharSequence getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
