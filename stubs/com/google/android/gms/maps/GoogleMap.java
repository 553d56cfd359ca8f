/*
 * Stand-in for the Play services Maps GoogleMap: Play services' map renderer can't run here and the
 * served Maps versions are androidx-based, which doesn't fit the support library the app uses.
 * Nothing is drawn: the map keeps its camera, map type, padding, markers, polylines and listeners,
 * and gives the visible region from its camera (Web Mercator, 256 px tiles) and the size of its
 * fragment's view (1080x1920 px while that view has no size yet).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private float minZoom = 2f;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private boolean idlePending;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(this);
        float zoom = Math.max(minZoom, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom);
        notifyCameraIdle();
    }

    /**
     * Moves at once: there is no animation to run.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        if (cameraPosition.zoom < minZoom) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, minZoom));
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The markers now on the map (the real map draws them; here they can be read back).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * The polylines added to the map (the real map draws them; here they can be read back).
     */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * The region inside the padding, centred on the camera target.
     */
    public Projection getProjection() {
        double world = TILE_SIZE * Math.pow(2, cameraPosition.zoom);
        double halfWidth = viewportWidth() / 2.0 / world;
        double halfHeight = viewportHeight() / 2.0 / world;
        double x = worldX(cameraPosition.target.longitude);
        double y = worldY(cameraPosition.target.latitude);
        double north = latitude(Math.max(0, y - halfHeight));
        double south = latitude(Math.min(1, y + halfHeight));
        double west = -180;
        double east = 180;
        if (halfWidth < 0.5) {
            west = longitude(x - halfWidth);
            east = longitude(x + halfWidth);
        }
        return new Projection(new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    /**
     * Like the real map, the idle event comes after the move, from the main looper; moves made in
     * the meantime share one event.
     */
    private void notifyCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    int viewportWidth() {
        View view = fragment.getView();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 1080;
        return Math.max(1, width - paddingLeft - paddingRight);
    }

    int viewportHeight() {
        View view = fragment.getView();
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : 1920;
        return Math.max(1, height - paddingTop - paddingBottom);
    }

    /** Web Mercator x of a longitude, 0..1 from west to east. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator y of a latitude, 0..1 from north to south. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
