package com.evverex.hire.localguide.home;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.evverex.hire.localguide.AppTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the home map need to drive it: its map, its cluster manager, and the services it starts. */
final class MapScreen {

    private static final List<ActivityController<Home>> opened = new ArrayList<>();

    private MapScreen() {
    }

    static ActivityController<Home> open() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        opened.add(controller);
        return controller;
    }

    /**
     * Closes the home screens a test opened: their receivers are on the process-wide
     * LocalBroadcastManager and would otherwise take the next test's broadcasts.
     */
    static void closeAll() throws Exception {
        for (ActivityController<Home> controller : opened) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        opened.clear();
        // and drops receivers that earlier screens left behind
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MapsFragment maps(Home home) {
        return (MapsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
    }

    static GoogleMap map(Home home) {
        SupportMapFragment mapFragment = (SupportMapFragment) maps(home).getChildFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    static MapsClusterManager clusterManager(Home home) throws Exception {
        Field field = MapsFragment.class.getDeclaredField("mapsClusterManager");
        field.setAccessible(true);
        return (MapsClusterManager) field.get(maps(home));
    }

    /** Plays the system's part: runs the IntentServices the app has started, in order, on this thread. */
    static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(MyApplication.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PoiProducerService.class.getName())) {
                Robolectric.buildService(PoiProducerService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AdvertisingService.class.getName())) {
                Robolectric.buildService(AdvertisingService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    static Marker marker(GoogleMap map, String guid) {
        for (Marker marker : map.getMarkers()) {
            if (guid.equals(marker.getTag())) return marker;
        }
        return null;
    }

    /** Waits for the category icons Home downloads, then lets the started services run until the POI's marker shows. */
    static Marker waitForMarker(GoogleMap map, String guid) {
        waitFor(() -> {
            for (String type : new String[]{"1", "2", "3", "4"}) {
                if (!new File(CategoryModel.getImageForType(type, true)).exists()
                        || !new File(CategoryModel.getImageForType(type, false)).exists()) return false;
            }
            return true;
        });
        waitFor(() -> {
            runStartedServices();
            return marker(map, guid) != null;
        });
        return marker(map, guid);
    }
}
