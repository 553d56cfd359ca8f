/*
 * Draws each clustered map item with an icon chosen from the point of interest stored for its guid
 * and from the item's provider count. Each placed marker is then tagged with that guid, so the
 * marker itself carries the item's key.
 */
package com.evverex.hire.localguide.arrayAdapters;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.evverex.hire.localguide.library.PoiBitmap;
import com.evverex.hire.localguide.library.SqliteStorage;

import java.util.HashMap;

public class MarkerRender extends DefaultClusterRenderer<MyItem> {
    public MarkerRender(Context context, GoogleMap map, ClusterManager<MyItem> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Descriptors are looked up by poi.type combined with the item's provider count. On a miss,
     * the icon is built fresh from PoiBitmap.
     */
    HashMap<String, BitmapDescriptor> bitmapHashMap = new HashMap<>();

    @Override
    protected void onBeforeClusterItemRendered(MyItem item, MarkerOptions markerOptions) {
        SqliteStorage.PoiInfo poi = SqliteStorage.getInstance().getPoi(item.guid);
        // An item whose guid has no stored point of interest keeps the default marker icon.
        if (poi != null) {
            BitmapDescriptor bitmapDescriptor = bitmapHashMap.get(poi.type + item.countProvider);
            if (bitmapDescriptor == null) {
                Bitmap bitmap = PoiBitmap.getBitmapForPoi(poi.type, item.countProvider);
                bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            }
            markerOptions.icon(bitmapDescriptor);
        }
    }

    @Override
    protected void onClusterItemRendered(MyItem clusterItem, Marker marker) {
        // The guid tag is how later code holding only the Marker can get back to the stored point
        // of interest.
        marker.setTag(clusterItem.guid);
    }


}
