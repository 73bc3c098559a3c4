// Stand-in for Google Play services' maps API (com.google.android.gms.maps.GoogleMap): the real library
// needs Google Play services on the device, which Robolectric lacks. No tiles are drawn: the map view
// (a FrameLayout) shows each marker as a small square of its icon colour at its Web Mercator position
// (256-pixel tiles at zoom 0) and the shown info window above its marker. Clicks on markers, info windows
// and the map behave as the real map's do; every camera change ends with a camera-idle call posted to
// the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private final Map<Marker, Pin> pins = new LinkedHashMap<>();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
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
            if (pin.getParent() != null) ((ViewGroup) pin.getParent()).removeView(pin);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!pins.containsKey(marker)) return;
            hideInfoWindow();
            View content = null;
            boolean framed = true;
            if (infoWindowAdapter != null) {
                content = infoWindowAdapter.getInfoWindow(marker);
                framed = content == null;
                if (content == null) content = infoWindowAdapter.getInfoContents(marker);
            }
            if (content == null) {
                if (marker.getTitle() == null) return;
                content = defaultContents(marker);
            }
            infoWindow = new InfoWindow(marker, content, framed);
            layout.addView(infoWindow);
        }
    };

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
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
        setCamera(update.apply(camera), null);
    }

    public void animateCamera(CameraUpdate update) {
        setCamera(update.apply(camera), null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        setCamera(update.apply(camera), callback);
    }

    /** The visible region follows the camera's target and zoom and the map view's size in pixels. */
    public Projection getProjection() {
        double world = world();
        double cx = x(camera.target, world), cy = y(camera.target, world);
        double hw = layout == null ? 0 : layout.getWidth() / 2.0;
        double hh = layout == null ? 0 : layout.getHeight() / 2.0;
        return new Projection(new VisibleRegion(new LatLngBounds(
                at(cx - hw, cy + hh, world), at(cx + hw, cy - hh, world))));
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(options.getTitle(), options.getSnippet(), host);
        BitmapDescriptor icon = options.getIcon() != null ? options.getIcon()
                : BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        Pin pin = new Pin(marker, options.getPosition(), icon.getColor());
        pins.put(marker, pin);
        layout.addView(pin, infoWindow == null ? -1 : layout.indexOfChild(infoWindow));
        return marker;
    }

    View attach(Context context) {
        MapLayout old = layout;
        layout = new MapLayout(context);
        while (old != null && old.getChildCount() > 0) {
            View child = old.getChildAt(0);
            old.removeViewAt(0);
            layout.addView(child);
        }
        return layout;
    }

    void whenReady(OnMapReadyCallback callback) {
        if (layout != null && layout.isLaidOut()) callback.onMapReady(this);
        else pending.add(callback);
    }

    private void deliver() {
        if (layout == null || !layout.isLaidOut()) return;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) callback.onMapReady(this);
    }

    private void setCamera(CameraPosition position, final CancelableCallback callback) {
        float zoom = Math.max(2, Math.min(21, position.zoom));
        camera = zoom == position.zoom ? position
                : new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        if (layout != null) layout.requestLayout();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onFinish();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    private void onMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        Pin pin = pins.get(marker);
        if (pin == null) return;
        host.showInfoWindow(marker);
        animateCamera(CameraUpdateFactory.newLatLng(pin.position));
    }

    private void hideInfoWindow() {
        if (infoWindow == null) return;
        layout.removeView(infoWindow);
        infoWindow = null;
    }

    private View defaultContents(Marker marker) {
        LinearLayout box = new LinearLayout(layout.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(layout.getContext());
        title.setText(marker.getTitle());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(Color.BLACK);
        box.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(layout.getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.DKGRAY);
            box.addView(snippet);
        }
        return box;
    }

    private int dp(int value) {
        return Math.round(value * layout.getResources().getDisplayMetrics().density);
    }

    private double world() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private static double x(LatLng p, double world) {
        return (p.longitude + 180) / 360 * world;
    }

    private static double y(LatLng p, double world) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static LatLng at(double x, double y, double world) {
        y = Math.max(0, Math.min(world, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))),
                x / world * 360 - 180);
    }

    /** The map view. */
    private final class MapLayout extends FrameLayout {
        MapLayout(Context context) {
            super(context);
            setBackgroundColor(0xFFF2EFE9);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideInfoWindow();
                }
            });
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
                    if (pin != null) place(child, pin.position, width, height, pin.getMeasuredHeight());
                }
            }
            if (!pending.isEmpty()) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver();
                    }
                });
            }
        }

        /** Lays the child out with its bottom centre {@code lift} pixels above the position's point. */
        private void place(View child, LatLng position, int width, int height, int lift) {
            double world = world();
            double dx = x(position, world) - x(camera.target, world);
            if (dx > world / 2) dx -= world;
            if (dx < -world / 2) dx += world;
            int px = (int) Math.round(width / 2.0 + dx);
            int py = (int) Math.round(height / 2.0 + y(position, world) - y(camera.target, world)) - lift;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            child.layout(px - w / 2, py - h, px - w / 2 + w, py);
        }
    }

    /** A marker's view: a small square of the marker's colour; a click goes to the marker-click listener. */
    private final class Pin extends View {
        final Marker marker;
        final LatLng position;

        Pin(final Marker marker, LatLng position, int color) {
            super(layout.getContext());
            this.marker = marker;
            this.position = position;
            setBackgroundColor(color);
            setContentDescription(marker.getTitle());
            setLayoutParams(new FrameLayout.LayoutParams(dp(16), dp(16)));
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMarkerClick(marker);
                }
            });
        }
    }

    /** The shown info window; a click anywhere on it goes to the info-window-click listener. */
    private final class InfoWindow extends FrameLayout {
        final Marker marker;

        InfoWindow(final Marker marker, View content, boolean framed) {
            super(layout.getContext());
            this.marker = marker;
            if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
            addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            if (framed) {
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.WHITE);
                background.setStroke(dp(1), Color.LTGRAY);
                background.setCornerRadius(dp(4));
                setBackground(background);
                setPadding(dp(8), dp(6), dp(8), dp(6));
            }
            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            OnClickListener click = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
            };
            setOnClickListener(click);
            content.setOnClickListener(click);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }
}
