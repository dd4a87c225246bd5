/*
 * Carries a source and destination LatLng pair and can be passed between Android components as a
 * Parcelable. The two points are written and read in one fixed order.
 */
package com.norvelia.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class MapRouteModel implements Serializable, Parcelable {
    private LatLng sourceLocation;
    private LatLng destinationLocation;

    public MapRouteModel() {
    }

    /**
     * Reads source first, then destination. This must match the order in writeToParcel, or the two
     * points come back swapped.
     */
    protected MapRouteModel(Parcel in) {
        sourceLocation = in.readParcelable(LatLng.class.getClassLoader());
        destinationLocation = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<MapRouteModel> CREATOR = new Creator<MapRouteModel>() {
        @Override
        public MapRouteModel createFromParcel(Parcel in) {
            return new MapRouteModel(in);
        }

        @Override
        public MapRouteModel[] newArray(int size) {
            return new MapRouteModel[size];
        }
    };

    public LatLng getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(LatLng destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public LatLng getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(LatLng sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable accepts null and the matching readParcelable returns null, so an unset
        // endpoint survives the round trip.
        dest.writeParcelable(sourceLocation, flags);
        dest.writeParcelable(destinationLocation, flags);
    }
}
