/*
 * Extends the maps utility ClusterManager to drive the home map. Marker clicks open a point's
 * details, and cluster clicks zoom in. Each time the camera stops, the view is saved, the visible
 * range is measured, and work is queued for PoiProducerService, PoiConsumer and
 * AdvertisingService. Points come back from PoiConsumer through a callback and are added to the
 * cluster on the UI thread, then one cluster pass redraws them. StatusVariables keeps the latest
 * centre and range.
 */
package com.evverex.hire.localguide.home;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.arrayAdapters.MyItem;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.OpenMode;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;

public class MapsClusterManager extends ClusterManager<MyItem> implements ClusterManager.OnClusterClickListener<MyItem>, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener {

    private final static String TAG = "MapsClusterManager";
    private final GoogleMap googleMap;
    private final BaseActivity activity;
    private final PoiConsumer poiConsumer = PoiConsumer.getInstance();

    /**
     * The constructor only wires the cluster-click listener; onMarkerClick and onCameraIdle run
     * only if this object is also registered on the map.
     */
    public MapsClusterManager(BaseActivity activity, GoogleMap googleMap) {
        super(activity, googleMap);
        this.googleMap = googleMap;

        setOnClusterClickListener(this);
        this.activity = activity;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The camera recentres before the tag check, so every click moves the map, even one that
        // opens nothing.
        boolean handled = true;

        //center the map on the clicked marker, keeping the current zoom
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom);
        googleMap.animateCamera(cu);

        String guid = (String) marker.getTag();

        // Markers without a tag go to ClusterManager's default handling; a tag is a guid key into
        // SqliteStorage.
        if (guid == null) {
            handled = super.onMarkerClick(marker);
        } else {

            final SqliteStorage.PoiInfo poi = SqliteStorage.getInstance().getPoi(guid);

            if (poi != null) {
                // A resource flag allows points to open without login; otherwise the drawer shows
                // its login popup.
                boolean showpoiWithoutLogin = activity.getResources().getBoolean(R.bool.showpoiWithoutLogin);

                if (showpoiWithoutLogin || LoginManager.getInstance().isLogged()) {
                    //track click on category
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Tracking runs on its own thread because Rapi performs network calls.
                            String idCategory = poi.json.get("id").asText();

                            Rapi.statsTrack("category", idCategory);
                        }
                    }).start();

                    // OpenMode gets the first try; when it returns false, the point's JSON is
                    // serialised and opened in PrivatePoi, with the result coming back to the
                    // activity's onActivityResult as Home.PRIVATE_POI.
                    if (!OpenMode.openMode(activity, poi.json)) {
                        try {
                            Intent intent = new Intent(activity, PrivatePoi.class);
                            intent.putExtra("categoryData", Constants.objectMapper.writeValueAsString(poi.json));
                            activity.startActivityForResult(intent, Home.PRIVATE_POI);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    //show login popup
                    DrawerFragment drawerFragment = (DrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
                    drawerFragment.showLoginPopup();
                }
            }
        }
        // True for tagged markers, even when no point was found, so the map's default marker
        // behaviour does not run.
        return handled;
    }


    //When click on a cluster zoom in
    @Override
    public boolean onClusterClick(Cluster<MyItem> cluster) {
        //zoomIn only if resolution is not too high
        CameraPosition position = googleMap.getCameraPosition();
        // At zoom 15.8 the target is 17.3, capped to 17; above 16 the camera does not move, but
        // the click is still consumed.
        float currentZoom = position.zoom;
        if (currentZoom <= 16f) {
            currentZoom += 1.5f;
            if (currentZoom >= 17.0f) {
                currentZoom = 17.0f;
            }

            LatLng newPosition = new LatLng(cluster.getPosition().latitude, cluster.getPosition().longitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(newPosition, currentZoom));

        }

        return true;
    }

    @Override
    public void onCameraIdle() {
        // The view is saved as floats in preferences, and a failure to save does not stop the
        // rest.
        CameraPosition position = googleMap.getCameraPosition();
        try {
            SharePreferencesManager.getMe().setGenericFloat("lastPositionLatitude", (float) position.target.latitude);
            SharePreferencesManager.getMe().setGenericFloat("lastPositionLongitude", (float) position.target.longitude);
            SharePreferencesManager.getMe().setGenericFloat("lastPositionZoom", position.zoom);
        } catch (Exception ex) {
        }
        // Ranges of 1 km or less become 3 km; for example, a 0.4 km diagonal ceils to 1 and is
        // widened to 3, so close zooms still query a useful area.
        double rangeInKm = getRangeInKm();

        if (rangeInKm <= 1.0) {
            rangeInKm = 3.0;
        }

        PoiProducerService.addWork(activity, position.target.latitude, position.target.longitude, rangeInKm);

        fillPoiForPosition(position, rangeInKm);


        AdvertisingService.startActionAdvertising(activity, position.target.latitude, position.target.longitude, rangeInKm);

        StatusVariables.currentCenterLatitude = position.target.latitude;
        StatusVariables.currentCenterLongitude = position.target.longitude;
        StatusVariables.currentRangeInKm = rangeInKm;

        // Super runs last, after the new work has been queued.
        super.onCameraIdle();
    }


    /**
     * PoiConsumer calls addPoi once for each point and then the Runnable; both hop to the UI
     * thread, where items are added one by one and cluster() redraws at the end.
     */
    void fillPoiForPosition(CameraPosition position, double rangeInKm) {
        //fill map with local poi
        poiConsumer.addWork(new PoiConsumer.DataToWork(position.target, rangeInKm,
                new PoiConsumer.AddPoi() {
                    @Override
                    public void addPoi(final LatLng currentLocation, final String guid, final int countProvider) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //add to cluster
                                addItem(new MyItem(currentLocation, guid, countProvider));
                            }
                        });
                    }
                }, new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //refresh cluster
                        cluster();
                    }
                });
            }
        }));
    }

    /**
     * Diagonal between the northeast and southwest corners in metres, converted to km and rounded
     * up; 2350 m gives 2.35, which becomes 3.
     */
    double getRangeInKm() {

        VisibleRegion visibleRegion = googleMap.getProjection().getVisibleRegion();
        LatLng topRight = visibleRegion.latLngBounds.northeast;
        LatLng bottomLeft = visibleRegion.latLngBounds.southwest;

        float[] result = new float[]{0};
        Location.distanceBetween(topRight.latitude, topRight.longitude, bottomLeft.latitude, bottomLeft.longitude, result);
        double rangeInKm = result[0] / 1000f;

        return Math.ceil(rangeInKm);
    }
}
