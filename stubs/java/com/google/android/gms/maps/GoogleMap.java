// Stand-in for Google Play services' maps API (com.google.android.gms.maps.GoogleMap): the real library
// needs Google Play services on the device, which Robolectric lacks. No tiles are drawn: the map view
// (a FrameLayout) shows each marker as a small square of its icon colour at its Web Mercator position
// (256-pixel tiles at zoom 0) and the shown info window above its marker. A click on a marker goes to
// the marker-click listener, a click on the info window to the info-window-click listener; every camera
// change ends with a camera-idle call posted to the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the Google Maps SDK, each camera change here takes effect at once, with no animation; the
 * finish and idle calls come later on the main looper, and onCancel is never called.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Marker, Pin> pins = new HashMap<>();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private MapLayout layout;
    private InfoWindow infoWindow;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            Pin pin = pins.remove(marker);
            if (pin == null) return;
            if (infoWindow != null && infoWindow.marker == marker) hideInfoWindow();
            layout.removeView(pin);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            // With no adapter set, this stub shows nothing, whereas the real map shows its default
            // window built from the title and snippet. This stub also never calls getInfoContents,
            // while the real map falls back to it when getInfoWindow returns null.
            if (!pins.containsKey(marker) || infoWindowAdapter == null) return;
            hideInfoWindow();
            infoWindow = new InfoWindow(marker, infoWindowAdapter.getInfoWindow(marker));
            layout.addView(infoWindow);
        }
    };

    GoogleMap() {
    }

    /**
     * This stub ignores the type, unlike the real map, which switches its map type.
     */
    public void setMapType(int type) {
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        camera = update.apply(camera);
        layout.requestLayout();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** The visible region follows the camera's target and zoom and the map view's size in pixels. */
    public Projection getProjection() {
        double world = world();
        double cx = x(camera.target, world), cy = y(camera.target, world);
        double hw = layout.getWidth() / 2.0, hh = layout.getHeight() / 2.0;
        return new Projection(new VisibleRegion(new LatLngBounds(
                at(cx - hw, cy + hh, world), at(cx + hw, cy - hh, world))));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getTitle(), options.getSnippet(), host);
        Pin pin = new Pin(marker, options.getPosition(), options.getIcon().getColor());
        pins.put(marker, pin);
        layout.addView(pin, infoWindow == null ? -1 : layout.indexOfChild(infoWindow));
        return marker;
    }

    View attach(Context context) {
        layout = new MapLayout(context);
        return layout;
    }

    void whenReady(OnMapReadyCallback callback) {
        if (layout != null && layout.isLaidOut()) callback.onMapReady(this);
        else pending.add(callback);
    }

    private void hideInfoWindow() {
        if (infoWindow == null) return;
        layout.removeView(infoWindow);
        infoWindow = null;
    }

    private double world() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(LatLng p, double world) {
        return (p.longitude + 180) / 360 * world;
    }

    private static double y(LatLng p, double world) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static LatLng at(double x, double y, double world) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))),
                x / world * 360 - 180);
    }

    /** The map view; once laid out, it hands the map to the waiting OnMapReadyCallbacks. */
    private final class MapLayout extends FrameLayout {
        MapLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left, height = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof Pin) {
                    place(child, ((Pin) child).position, width, height, 0);
                } else if (child instanceof InfoWindow) {
                    Pin pin = pins.get(((InfoWindow) child).marker);
                    place(child, pin.position, width, height, pin.getMeasuredHeight());
                }
            }
            if (!pending.isEmpty()) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
                        pending.clear();
                        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(GoogleMap.this);
                    }
                });
            }
        }

        /** Lays the child out with its bottom centre {@code lift} pixels above the position's point. */
        private void place(View child, LatLng position, int width, int height, int lift) {
            double world = world();
            int px = (int) Math.round(width / 2.0 + x(position, world) - x(camera.target, world));
            int py = (int) Math.round(height / 2.0 + y(position, world) - y(camera.target, world)) - lift;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            child.layout(px - w / 2, py - h, px - w / 2 + w, py);
        }
    }

    /** A marker's view: a small square of the marker's colour; a click goes to the marker-click listener. */
    private final class Pin extends View {
        final LatLng position;

        Pin(final Marker marker, LatLng position, int color) {
            super(layout.getContext());
            this.position = position;
            setBackgroundColor(color);
            setContentDescription(marker.getTitle());
            int size = Math.round(16 * getResources().getDisplayMetrics().density);
            setLayoutParams(new FrameLayout.LayoutParams(size, size));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This stub ignores the listener's return value. On false, the real map also
                    // moves the camera to the marker and opens its info window.
                    if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
                }
            });
        }
    }

    /** The shown info window, holding the adapter's view; a click goes to the info-window-click listener. */
    private final class InfoWindow extends FrameLayout {
        final Marker marker;

        InfoWindow(final Marker marker, View content) {
            super(layout.getContext());
            this.marker = marker;
            if (content.getParent() != null) ((FrameLayout) content.getParent()).removeView(content);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
        }
    }
}
