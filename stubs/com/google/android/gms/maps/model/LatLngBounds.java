// Stand-in for Google Play services maps' LatLngBounds (com.google.android.gms.maps.model.LatLngBounds):
// a latitude/longitude rectangle that may cross the 180th meridian, with contains, including,
// getCenter and a Builder that grows the smallest rectangle holding every included point.
package com.google.android.gms.maps.model;

/**
 * No equals or hashCode here, so bounds compare by identity, unlike the real class.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double lng) {
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (west <= east) {
            return lng >= west && lng <= east;
        }
        // The rectangle crosses the 180th meridian.
        return lng >= west || lng <= east;
    }

    /** Width in degrees of longitude, measured eastwards from the west edge. */
    double longitudeSpan() {
        double span = northeast.longitude - southwest.longitude;
        return span < 0 ? span + 360.0 : span;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        return new LatLng(lat, southwest.longitude + longitudeSpan() / 2.0);
    }

    /** The smallest rectangle holding this one and the point. */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (!containsLongitude(point.longitude)) {
            // Grow towards whichever side needs the smaller extension.
            double eastward = point.longitude - east;
            if (eastward < 0) {
                eastward += 360.0;
            }
            double westward = west - point.longitude;
            if (westward < 0) {
                westward += 360.0;
            }
            if (eastward <= westward) {
                east = point.longitude;
            } else {
                west = point.longitude;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {

        private LatLngBounds bounds;

        public Builder include(LatLng point) {
            if (bounds == null) {
                bounds = new LatLngBounds(point, point);
            } else {
                bounds = bounds.including(point);
            }
            return this;
        }

        public LatLngBounds build() {
            if (bounds == null) {
                throw new IllegalStateException("no included points");
            }
            return bounds;
        }
    }
}
