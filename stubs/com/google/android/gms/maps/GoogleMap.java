// Stand-in for Google Play services maps' GoogleMap (com.google.android.gms.maps.GoogleMap).
// The real map is drawn by the Google Play services app, which is not rebuilt here. This one keeps
// what the app sets on it (markers, polylines, camera, listeners, my-location layer) so that the
// app's own map logic runs: camera moves change getCameraPosition at once and the camera-change
// listener is told on the main thread afterwards; the my-location layer reads
// android.location.LocationManager. SupportMapFragment's plain view draws the markers and lines
// and lets the user drag the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Map<Marker, MarkerOptions> markers = new LinkedHashMap<Marker, MarkerOptions>();
    final Map<Polyline, PolylineOptions> polylines = new LinkedHashMap<Polyline, PolylineOptions>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean cameraChangePending;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private View view;

    GoogleMap(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The view that shows this map; null while the fragment has none. */
    void attachView(View view) {
        this.view = view;
    }

    public final Marker addMarker(final MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(made[0]);
                redraw();
            }
        });
        markers.put(made[0], options);
        redraw();
        return made[0];
    }

    public final Polyline addPolyline(PolylineOptions options) {
        final Polyline[] made = new Polyline[1];
        made[0] = new Polyline(new Runnable() {
            @Override
            public void run() {
                polylines.remove(made[0]);
                redraw();
            }
        });
        polylines.put(made[0], options);
        redraw();
        return made[0];
    }

    /** Removes every marker and polyline. */
    public final void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        setCamera(update.change.apply(camera, width(), height(), density()));
        notifyCameraChanged();
    }

    /** The stand-in does not animate: the camera ends where the animation would. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Like the real map, needs a location permission. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        refreshControls();
    }

    boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * The newest last-known fix of the GPS and network providers while the my-location layer is
     * on, else null.
     */
    public final Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: no fix from it
            }
        }
        return best;
    }

    /** Traffic is not drawn by the stand-in; the setting is kept. */
    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** Nothing has to load for the stand-in, so the callback is called once, on the main thread. */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // ---- used by SupportMapFragment's view ----

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        redraw();
    }

    /** Tells the camera-change listener once, after the current camera moves are done. */
    void notifyCameraChanged() {
        if (cameraChangePending) {
            return;
        }
        cameraChangePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    /** A tap on a marker: its listener decides; by default the camera centres on the marker. */
    void onMarkerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        // No info window is shown in this stub. By default Google Maps also opens the marker's
        // info window.
        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
    }

    /** The my-location button: its listener decides; by default the camera centres on the fix. */
    void onMyLocationButtonTapped() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location location = getMyLocation();
        if (location != null) {
            animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
        }
    }

    void zoomBy(float amount) {
        setCamera(new CameraPosition(camera.target, camera.zoom + amount, camera.tilt, camera.bearing));
        notifyCameraChanged();
    }

    void refreshControls() {
        if (view instanceof SupportMapFragment.MapSurface) {
            ((SupportMapFragment.MapSurface) view).refreshControls();
        }
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }

    private boolean hasLocationPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    /** The view's size, or the screen's while the view has not been laid out. */
    int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth()
                : context.getResources().getDisplayMetrics().widthPixels;
    }

    int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight()
                : context.getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }
}
