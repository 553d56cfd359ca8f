/*
 * Stand-in for android-maps-utils' ClusterManager: android-maps-utils 0.5 can't be used here: its
 * map is Play services, whose served versions are androidx-based and don't fit the support library
 * the app uses.
 * cluster() groups the items on a grid of 100 px cells at the camera's zoom (Web Mercator, 256 px
 * tiles) and hands the groups to the renderer at once, which puts them on the GoogleMap stand-in
 * as markers. Clicks on cluster markers go to the cluster click listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {
    private static final double GRID_SIZE = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final GoogleMap map;
    private final MarkerManager.Collection markers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markers = new MarkerManager.Collection(map);
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /**
     * The markers of single items.
     */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    /**
     * Markers are placed at once here, so there is nothing to animate.
     */
    public void setAnimation(boolean animate) {
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void cluster() {
        double cell = GRID_SIZE / (256 * Math.pow(2, Math.floor(map.getCameraPosition().zoom)));
        Map<String, GridCluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
            double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
            double x = (position.longitude + 180) / 360;
            String key = (long) Math.floor(x / cell) + "," + (long) Math.floor(y / cell);
            GridCluster<T> cluster = cells.get(key);
            if (cluster == null) {
                cluster = new GridCluster<>();
                cells.put(key, cluster);
            }
            cluster.items.add(item);
        }
        renderer.onClustersChanged(new LinkedHashSet<>(cells.values()));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        return cluster != null && onClusterClickListener != null
                && onClusterClickListener.onClusterClick(cluster);
    }

    /**
     * The items of one grid cell; its position is their mean.
     */
    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double latitude = 0;
            double longitude = 0;
            for (T item : items) {
                latitude += item.getPosition().latitude;
                longitude += item.getPosition().longitude;
            }
            return new LatLng(latitude / items.size(), longitude / items.size());
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
