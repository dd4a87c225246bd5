// Stand-in for Google Places' PlaceBuffer (com.google.android.gms.location.places.PlaceBuffer):
// the places of one getPlaceById call with the call's Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PlaceBuffer implements Result, Iterable<Place> {

    private final Status status;
    private final List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<Place>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        return Collections.unmodifiableList(places).iterator();
    }

    /** Nothing native is held; released buffers are simply emptied. */
    public void release() {
        places.clear();
    }
}
