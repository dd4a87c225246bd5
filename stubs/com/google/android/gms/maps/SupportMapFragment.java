// Stand-in for Google Play services maps' SupportMapFragment (com.google.android.gms.maps.SupportMapFragment).
// The real fragment shows a map drawn by the Google Play services app, which is not rebuilt here.
// This one shows a plain view: a flat background with a grid, the GoogleMap's polylines and
// markers, the my-location fix, and the my-location and zoom buttons when they are on. Dragging
// moves the camera; tapping a marker goes to the marker-click listener. getMapAsync calls
// onMapReady on the main thread once the fragment has its view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one GoogleMap for the fragment's life and draws it on a flat projection, so latitudes stay
 * evenly spaced here, whereas the library's Mercator map spreads them apart towards the poles.
 */
public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private boolean deliveryPosted;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (map == null) {
            map = new GoogleMap(context);
        }
        MapSurface surface = new MapSurface(context, map);
        map.attachView(surface);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWhenReady();
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.attachView(null);
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliverWhenReady();
    }

    private void deliverWhenReady() {
        if (getView() == null || waiting.isEmpty() || deliveryPosted) {
            return;
        }
        deliveryPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliveryPosted = false;
                if (getView() == null) {
                    // the view went away first: the callbacks wait for the next one
                    return;
                }
                List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /** The plain view that shows a GoogleMap. */
    static final class MapSurface extends FrameLayout {

        private final GoogleMap map;
        private final float density;
        private final int touchSlop;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final SparseArray<Drawable> icons = new SparseArray<Drawable>();
        private final Map<Marker, Rect> markerRects = new LinkedHashMap<Marker, Rect>();
        private final Button myLocationButton;
        private final LinearLayout zoomButtons;
        private float downX;
        private float downY;
        private CameraPosition downCamera;
        private boolean dragging;

        MapSurface(Context context, final GoogleMap map) {
            super(context);
            this.map = map;
            density = context.getResources().getDisplayMetrics().density;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setWillNotDraw(false);
            setBackgroundColor(Color.rgb(0xEA, 0xE6, 0xDF));

            myLocationButton = new Button(context);
            myLocationButton.setText("\u25CE");
            myLocationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.onMyLocationButtonTapped();
                }
            });
            addView(myLocationButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            zoomButtons = new LinearLayout(context);
            zoomButtons.setOrientation(LinearLayout.VERTICAL);
            zoomButtons.addView(zoomButton(context, "+", 1f));
            zoomButtons.addView(zoomButton(context, "\u2212", -1f));
            addView(zoomButtons, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
            refreshControls();
        }

        private Button zoomButton(Context context, String label, final float amount) {
            Button button = new Button(context);
            button.setText(label);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.zoomBy(amount);
                }
            });
            return button;
        }

        void refreshControls() {
            myLocationButton.setVisibility(map.isMyLocationEnabled()
                    && map.getUiSettings().isMyLocationButtonEnabled() ? VISIBLE : GONE);
            zoomButtons.setVisibility(map.getUiSettings().isZoomControlsEnabled() ? VISIBLE : GONE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = map.getProjection();
            drawGrid(canvas, projection);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (PolylineOptions line : map.polylines.values()) {
                path.reset();
                boolean first = true;
                for (LatLng point : line.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (first) {
                        path.moveTo(p.x, p.y);
                        first = false;
                    } else {
                        path.lineTo(p.x, p.y);
                    }
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }

            // Only a plain 7 dp dot is drawn for the fix; the library's my-location layer also
            // shows an accuracy circle around it.
            Location myLocation = map.getMyLocation();
            if (myLocation != null) {
                Point p = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(0x42, 0x85, 0xF4));
                canvas.drawCircle(p.x, p.y, 7 * density, paint);
            }

            // Markers stand on their point: the bottom centre of the image is at the position.
            markerRects.clear();
            for (Map.Entry<Marker, MarkerOptions> entry : map.markers.entrySet()) {
                Point p = projection.toScreenLocation(entry.getValue().getPosition());
                Drawable icon = icon(entry.getValue().getIcon());
                int w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (24 * density);
                int h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (36 * density);
                Rect rect = new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
                markerRects.put(entry.getKey(), rect);
                if (icon != null) {
                    icon.setBounds(rect);
                    icon.draw(canvas);
                } else {
                    // A marker without an icon gets a simple red circle-and-triangle pin painted
                    // here, not the library's default marker image.
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(0xEA, 0x43, 0x35));
                    canvas.drawCircle(rect.exactCenterX(), rect.top + w / 2f, w / 2f, paint);
                    path.reset();
                    path.moveTo(rect.left + w * 0.15f, rect.top + w * 0.75f);
                    path.lineTo(rect.right - w * 0.15f, rect.top + w * 0.75f);
                    path.lineTo(p.x, p.y);
                    path.close();
                    canvas.drawPath(path, paint);
                }
            }
        }

        /** Lines of latitude and longitude, 128 to 256 pixels apart, so a drag can be seen. */
        private void drawGrid(Canvas canvas, Projection projection) {
            double pixelsPerDegree = Projection.pixelsPerDegree(map.getCameraPosition().zoom, density);
            double step = 1.0;
            while (step * pixelsPerDegree > 256) {
                step /= 2;
            }
            while (step * pixelsPerDegree < 128) {
                step *= 2;
            }
            LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
            LatLng bottomRight = projection.fromScreenLocation(new Point(getWidth(), getHeight()));
            CameraPosition camera = map.getCameraPosition();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.rgb(0xD0, 0xCB, 0xC0));
            double centreX = getWidth() / 2.0;
            double centreY = getHeight() / 2.0;
            double firstLng = Math.floor((camera.target.longitude - centreX / pixelsPerDegree) / step) * step;
            for (double lng = firstLng; (lng - camera.target.longitude) * pixelsPerDegree + centreX <= getWidth(); lng += step) {
                float x = (float) ((lng - camera.target.longitude) * pixelsPerDegree + centreX);
                canvas.drawLine(x, 0, x, getHeight(), paint);
            }
            for (double lat = Math.floor(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
                float y = (float) (centreY - (lat - camera.target.latitude) * pixelsPerDegree);
                canvas.drawLine(0, y, getWidth(), y, paint);
            }
        }

        private Drawable icon(BitmapDescriptor descriptor) {
            if (descriptor == null) {
                return null;
            }
            int id = descriptor.getResourceId();
            Drawable icon = icons.get(id);
            if (icon == null) {
                try {
                    icon = getResources().getDrawable(id, getContext().getTheme());
                } catch (RuntimeException e) {
                    return null;
                }
                icons.put(id, icon);
            }
            return icon;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a one-finger drag is handled: pinch and double-tap zoom, rotation, tilt and
            // fling, which the library's map supports by default, do nothing in this stub.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    downCamera = map.getCameraPosition();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - downX;
                    float dy = event.getY() - downY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (dragging) {
                        // The point that was under the finger stays under it.
                        Projection start = new Projection(downCamera, getWidth(), getHeight(), density);
                        LatLng target = start.fromScreenLocation(new Point(
                                Math.round(getWidth() / 2f - dx), Math.round(getHeight() / 2f - dy)));
                        map.setCamera(new CameraPosition(target, downCamera.zoom, downCamera.tilt, downCamera.bearing));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        map.notifyCameraChanged();
                    } else {
                        // A tap that hits no marker goes to no map-click listener here, unlike the
                        // library's map, which reports taps on the map itself.
                        Marker tapped = null;
                        for (Map.Entry<Marker, Rect> entry : markerRects.entrySet()) {
                            if (entry.getValue().contains((int) event.getX(), (int) event.getY())) {
                                tapped = entry.getKey(); // the last drawn is on top
                            }
                        }
                        if (tapped != null) {
                            map.onMarkerTapped(tapped);
                        }
                        performClick();
                    }
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        map.notifyCameraChanged();
                    }
                    dragging = false;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
