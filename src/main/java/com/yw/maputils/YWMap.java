/*
 * Keeps the camera centre, zoom, a track, a two-point line, titled markers and one device marker
 * in fields. Each public mutator updates them and calls render, which refreshes the text summary,
 * the info window and the mode button and asks MapView to redraw. MapView projects every overlay
 * linearly around the centre. Its tap handler tests the device marker first and otherwise converts
 * the tap to latitude and longitude for the map-click listener. Views exist only from onCreateView
 * to onDestroyView, and the fields keep the overlays across that gap.
 */
package com.yw.maputils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.yw.cay.R;
import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** Stand-in for the map (no map SDK can be had here): a plain Fragment that draws the track, line and markers around the camera centre and lists them as text. */
public class YWMap extends Fragment {
    public interface AddressCallback { void onAddress(String address); }
    public interface MapClickListener { void onMapClick(double lat, double lng); }
    public interface MapReadyListener { void onCreate(); }
    /**
     * Returning true shows the tapped device marker's info window; false, or no listener, clears
     * it. isShowInfoWindow tells whether one was showing at the tap.
     */
    public interface MarkerClickListener { boolean onMarkerClick(String markerId, boolean isShowInfoWindow); }
    public interface InfoWindowAdapter { View getInfoWindow(String markerId); }
    public interface MapModeListener { void onModeClick(int mapType); }

    /**
     * title doubles as the marker id passed to the info window adapter and the click listener.
     */
    private static class Marker {
        double lat, lng;
        int icon;
        String title;
    }

    /**
     * Keyed by title, so adding a title again replaces that marker while it keeps its first place
     * in drawing and summary order.
     */
    private final LinkedHashMap<String, Marker> markers = new LinkedHashMap<String, Marker>();
    /**
     * Only one device marker exists, and it is the only marker the tap test checks.
     */
    private Marker deviceMarker;
    private final List<YWLatLng> polyline = new ArrayList<YWLatLng>();
    private YWLatLng lineA, lineB;
    private double centerLat, centerLng;
    /**
     * zoomIn and zoomOut keep it within 3..20; moveTo can set it to 16.
     */
    private float zoom = 10;
    /**
     * gesturesEnabled only gates the map-click callback; follow and location only add lines to the
     * summary text.
     */
    private boolean gesturesEnabled = true, followEnabled = true, locationEnabled;
    /**
     * The adapter's view for the marker last chosen; render moves it into infoContainer.
     */
    private View infoWindow;
    private MapClickListener mapClickListener;
    private MapReadyListener mapReadyListener;
    private MarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private MapModeListener mapModeListener;
    private MapView mapView;
    private TextView stateText;
    private FrameLayout infoContainer;
    private Button modeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        // Children stack in the order they are added: the map at the bottom, then the summary
        // top-left, the info window centred and the mode button top-right.
        FrameLayout root = new FrameLayout(c);
        mapView = new MapView(c);
        root.addView(mapView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stateText = new TextView(c);
        root.addView(stateText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        infoContainer = new FrameLayout(c);
        root.addView(infoContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        modeButton = new Button(c);
        modeButton.setText(R.string.screen_map_mode);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button always reports map type 3.
                if (mapModeListener != null)
                    mapModeListener.onModeClick(3);
            }
        });
        root.addView(modeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Renders first so overlays set before the view existed appear, then tells the ready
        // listener.
        render();
        if (mapReadyListener != null)
            mapReadyListener.onCreate();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // render checks only mapView, so all four views are cleared together here, and the overlay
        // state outlives the view for the next onCreateView.
        mapView = null;
        stateText = null;
        infoContainer = null;
        modeButton = null;
    }

    public void drawPolyline(List<YWLatLng> points, Object style) {
        polyline.clear();
        // The points are copied into the fragment's own list, so later changes to the caller's
        // list are not seen.
        polyline.addAll(points);
        render();
    }

    public void getAddress(final double lat, final double lng, String locale, final AddressCallback callback) {
        final Context context = getContext();
        // A tag such as en_US becomes Locale(en, US); en alone gives an empty country.
        String[] parts = locale.split("_");
        final Locale loc = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
        // Geocoder lookups block, so they run on a new thread. The callback is called on that
        // thread, not the main one, and gets "" when there is no context, no result or an
        // IOException.
        new Thread() {
            @Override
            public void run() {
                String address = "";
                try {
                    if (context != null) {
                        List<Address> list = new Geocoder(context, loc).getFromLocation(lat, lng, 1);
                        if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null)
                            address = list.get(0).getAddressLine(0);
                    }
                } catch (IOException e) {
                    address = "";
                }
                callback.onAddress(address);
            }
        }.start();
    }

    public void showInfoWindow(int markerId) {
        // The number is turned to text so it matches a marker whose title is that number.
        showInfo(String.valueOf(markerId));
    }

    private void showInfo(String markerId) {
        // Without an adapter, this clears any info window that is showing.
        infoWindow = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(markerId);
        render();
    }

    public void clearOverlays() {
        // Centre, zoom, flags and listeners are kept.
        markers.clear();
        deviceMarker = null;
        polyline.clear();
        lineA = lineB = null;
        infoWindow = null;
        render();
    }

    public void addDeviceMarker(double lat, double lng, int iconRes, String markerId, boolean showInfo) {
        deviceMarker = newMarker(lat, lng, iconRes, markerId);
        render();
        // showInfo renders again, this time with the info window.
        if (showInfo)
            showInfo(markerId);
    }

    public void addMarker(double lat, double lng, int iconRes, String title, boolean showInfo) {
        markers.put(title, newMarker(lat, lng, iconRes, title));
        render();
        if (showInfo)
            showInfo(title);
    }

    private Marker newMarker(double lat, double lng, int iconRes, String title) {
        Marker m = new Marker();
        m.lat = lat;
        m.lng = lng;
        m.icon = iconRes;
        m.title = title;
        return m;
    }

    public void drawLine(YWLatLng a, YWLatLng b) {
        lineA = a;
        lineB = b;
        render();
    }

    public void removeLine() {
        lineA = lineB = null;
        render();
    }

    public double getDistance(YWLatLng a, YWLatLng b) {
        float[] result = new float[1];
        // Location.distanceBetween puts the distance in metres into result[0].
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }

    public void moveTo(double lat, double lng, boolean zoomToDefault) {
        centerLat = lat;
        centerLng = lng;
        // Without zoomToDefault, the current zoom stays.
        if (zoomToDefault)
            zoom = 16;
        render();
    }

    public float getZoom() {
        return zoom;
    }

    public void zoomIn() {
        zoom = Math.min(20, zoom + 1);
        render();
    }

    public void zoomOut() {
        zoom = Math.max(3, zoom - 1);
        render();
    }

    public void setGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setFollowEnabled(boolean enabled) {
        followEnabled = enabled;
        render();
    }

    public void setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        render();
    }

    public void showPoints(List<YWLatLng> points) {
        if (points.isEmpty())
            return;
        // Starting each bound at the opposite extreme lets the first point set every bound.
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (YWLatLng p : points) {
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
            minLng = Math.min(minLng, p.longitude);
            maxLng = Math.max(maxLng, p.longitude);
        }
        // Centres on the bounding box: points (10, 20) and (12, 26) give (11, 23). Zoom is
        // unchanged, so the points may not all fit on screen.
        moveTo((minLat + maxLat) / 2, (minLng + maxLng) / 2, false);
    }

    public void setOnMapClickListener(MapClickListener l) {
        mapClickListener = l;
    }

    public void setOnMapReadyListener(MapReadyListener l) {
        mapReadyListener = l;
        // If the view already exists the listener is called at once; otherwise onViewCreated calls
        // it. Either way it runs once per created view.
        if (l != null && mapView != null)
            l.onCreate();
    }

    public void setOnMarkerClickListener(MarkerClickListener l) {
        markerClickListener = l;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setMapModeListener(MapModeListener l) {
        mapModeListener = l;
        // Renders so the mode button shows or hides along with the listener.
        render();
    }

    private void render() {
        // There is no view between onDestroyView and the next onCreateView; state set meanwhile
        // appears at onViewCreated's render.
        if (mapView == null)
            return;
        StringBuilder sb = new StringBuilder();
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        sb.append(String.format(Locale.US, "%.6f, %.6f  zoom %.0f", centerLat, centerLng, zoom));
        if (deviceMarker != null)
            sb.append("\n").append(deviceMarker.title).append(": ").append(iconName(deviceMarker.icon));
        for (Marker m : markers.values())
            sb.append("\n").append(m.title);
        if (!polyline.isEmpty())
            sb.append("\n").append(polyline.size()).append(" track points");
        if (followEnabled)
            sb.append("\nfollow");
        if (locationEnabled)
            sb.append("\nmy location");
        stateText.setText(sb);
        // A view can have only one parent, so the info window is detached from its old parent
        // before being added here; removeAllViews first drops any previous one.
        infoContainer.removeAllViews();
        if (infoWindow != null) {
            if (infoWindow.getParent() != null)
                ((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
            infoContainer.addView(infoWindow);
        }
        modeButton.setVisibility(mapModeListener == null ? View.GONE : View.VISIBLE);
        // Makes MapView redraw the overlays from the fields.
        mapView.invalidate();
    }

    private String iconName(int res) {
        try {
            // An unknown id throws Resources.NotFoundException, and the number is then shown as
            // text.
            return getResources().getResourceEntryName(res);
        } catch (Exception e) {
            return String.valueOf(res);
        }
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector detector;

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(232, 236, 224));
            paint.setStrokeWidth(4);
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event is what lets the detector see the rest of the
                    // gesture and report the tap.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e.getX(), e.getY());
                    return true;
                }
            });
        }

        private double scale() {
            // Pixels per degree, the same on both axes: 256 px per 360 degrees at zoom 0, doubling
            // per level, so about 728 at zoom 10.
            return 256 * Math.pow(2, zoom) / 360;
        }

        private float x(double lng) {
            return (float) (getWidth() / 2 + (lng - centerLng) * scale());
        }

        private float y(double lat) {
            // Screen y grows downward, so a higher latitude is subtracted to place it above the
            // centre.
            return (float) (getHeight() / 2 - (lat - centerLat) * scale());
        }

        private void onTap(float px, float py) {
            // A 24 dp touch radius, for example 48 px at density 2.
            float touch = 24 * getResources().getDisplayMetrics().density;
            if (deviceMarker != null && Math.hypot(px - x(deviceMarker.lng), py - y(deviceMarker.lat)) < touch) {
                boolean shown = infoWindow != null;
                // shown tells the listener whether an info window was up before this tap.
                if (markerClickListener != null && markerClickListener.onMarkerClick(deviceMarker.title, shown))
                    showInfo(deviceMarker.title);
                else
                    infoWindow = null;
                render();
                // A hit on the device marker never reaches the map-click listener.
                return;
            }
            // The inverse of x and y: at zoom 10, a tap 364 px right of centre gives centreLng +
            // 0.5.
            if (gesturesEnabled && mapClickListener != null)
                mapClickListener.onMapClick(centerLat - (py - getHeight() / 2) / scale(), centerLng + (px - getWidth() / 2) / scale());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(Color.BLUE);
            // Segments join consecutive points, so a one-point track draws nothing.
            for (int i = 1; i < polyline.size(); i++) {
                YWLatLng a = polyline.get(i - 1), b = polyline.get(i);
                canvas.drawLine(x(a.longitude), y(a.latitude), x(b.longitude), y(b.latitude), paint);
            }
            paint.setColor(Color.DKGRAY);
            if (lineA != null && lineB != null)
                canvas.drawLine(x(lineA.longitude), y(lineA.latitude), x(lineB.longitude), y(lineB.latitude), paint);
            paint.setColor(Color.GREEN);
            for (Marker m : markers.values())
                canvas.drawCircle(x(m.lng), y(m.lat), 10, paint);
            // The device marker is drawn last, on top of everything else.
            paint.setColor(Color.RED);
            if (deviceMarker != null)
                canvas.drawCircle(x(deviceMarker.lng), y(deviceMarker.lat), 16, paint);
        }
    }
}
