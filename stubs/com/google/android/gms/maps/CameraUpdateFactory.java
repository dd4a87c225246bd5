// Stand-in for Google Play services maps' CameraUpdateFactory (com.google.android.gms.maps.CameraUpdateFactory):
// camera moves to a position, to a point at a zoom, to fit bounds, or one zoom level out.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return position;
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(current.target, current.zoom - 1f, current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the map less the
     * padding on each side, with north up.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height, float density) {
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360.0;
                }
                // Latitude is measured in plain degrees, like longitude, while Play services fits
                // bounds on its Mercator projection, so tall bounds fit differently.
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double usableWidth = Math.max(1, width - 2 * padding);
                double usableHeight = Math.max(1, height - 2 * padding);
                double pixelsPerDegree = Double.MAX_VALUE;
                if (lngSpan > 0) {
                    pixelsPerDegree = usableWidth / lngSpan;
                }
                if (latSpan > 0) {
                    pixelsPerDegree = Math.min(pixelsPerDegree, usableHeight / latSpan);
                }
                float zoom = pixelsPerDegree == Double.MAX_VALUE
                        ? GoogleMap.MAX_ZOOM : Projection.zoomFor(pixelsPerDegree, density);
                return new CameraPosition(bounds.getCenter(), zoom, 0f, 0f);
            }
        });
    }
}
