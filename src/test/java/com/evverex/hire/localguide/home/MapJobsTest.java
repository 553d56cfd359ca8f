/*
 * Robolectric tests of the home map and the POI data behind it. They cover markers drawn from
 * stored POIs, a saved camera restored on the next Home, tapped markers opening PrivatePoi or
 * Browser, location permission and fixes moving the user marker and the camera, and the paths of
 * the plus dialog. They also cover SqliteStorage's near-POI queries and its provider sync from
 * PoiProducerService. MapScreen opens and closes Home screens and looks up maps, the cluster
 * manager and markers. closeHomeScreens calls MapScreen.closeAll before and after each test, so no
 * Home from another test is still open.
 */
package com.evverex.hire.localguide.home;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.AreYouTravelGuide;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.CreateTour;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.MyServices;
import com.evverex.hire.localguide.NewPOICreation;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapJobsTest extends AppTestBase {

    @Before
    @After
    public void closeHomeScreens() throws Exception {
        MapScreen.closeAll();
    }

    @Test
    public void mapShowsStoredPoisKeepsItsCameraAndOpensATappedPoi() throws Exception {
        ActivityController<Home> controller = MapScreen.open();
        Home home = controller.get();
        GoogleMap map = MapScreen.map(home);
        Marker colosseum = MapScreen.waitForMarker(map, "colosseum");
        assertNotNull(MapScreen.marker(map, "roman-forum"));
        // The stored latitude must reach the marker within 1e-6 degrees.
        assertEquals(41.890210, colosseum.getPosition().latitude, 1e-6);
        // the sample guide's tour is stored with the POI, so its marker gets the "on" icon with a badge
        assertEquals(1, SqliteStorage.getInstance().countProvidersForPoi("colosseum"));

        // signed out, and R.bool.showpoiWithoutLogin lets the POI open
        assertTrue(MapScreen.clusterManager(home).onMarkerClick(MapScreen.marker(map, "roman-forum")));
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PrivatePoi.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(Home.PRIVATE_POI, opened.requestCode);
        // categoryData carries the POI as JSON text, which is read back with Jackson to check its
        // id.
        assertEquals("roman-forum", Constants.objectMapper.readTree(opened.intent.getStringExtra("categoryData")).get("id").asText());

        // the camera is saved when it stops and the next home screen opens there, with its markers
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.889369, 12.487510), 16));
        // Waiting for the saved longitude makes sure the camera stop was recorded before Home is
        // torn down.
        waitFor(() -> StatusVariables.currentCenterLongitude == 12.487510);
        controller.pause().stop().destroy();
        // The new Home must open at the saved target and zoom: latitude and longitude are compared
        // within 1e-4 and the zoom within 0.01.
        Home next = MapScreen.open().get();
        GoogleMap nextMap = MapScreen.map(next);
        assertEquals(41.889369, nextMap.getCameraPosition().target.latitude, 1e-4);
        assertEquals(12.487510, nextMap.getCameraPosition().target.longitude, 1e-4);
        assertEquals(16f, nextMap.getCameraPosition().zoom, 0.01);
        // palatine-hill is waited for on the new map, so markers load again at the restored
        // position.
        assertNotNull(MapScreen.waitForMarker(nextMap, "palatine-hill"));
    }

    @Test
    public void aPoiWithAnOpenModeOpensThatWay() throws Exception {
        registerAndLogin(newEmail(), "secret1", "opener");
        // A type "5" POI with a url is suggested through the server, and its id is read from
        // data.id; tapping it must open a page instead of PrivatePoi.
        JSONObject info = new JSONObject().put("type", "5").put("title", "Harbour info desk").put("url", "http://example.org/info")
                .put("gps", new JSONObject().put("lat", 59.9090).put("lon", 10.7460));
        String id = Rapi.suggestCategory(info).get("data").get("id").asText();

        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        // The camera moves to the new POI so its marker can appear.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.9090, 10.7460), 15));
        Marker marker = MapScreen.waitForMarker(map, id);
        MapScreen.clusterManager(home).onMarkerClick(marker);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
        // The page goes through the server's visit.php with the POI url percent-encoded as a query
        // value, and the POI title becomes the Browser title.
        assertTrue(browser.getStringExtra("url").contains("/visit.php?url=http%3A%2F%2Fexample.org%2Finfo"));
        assertEquals("Harbour info desk", browser.getStringExtra("title"));
    }

    @Test
    public void locationIsAskedForAndItsFixesMoveTheUserAndTheMap() {
        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        MapsFragment maps = MapScreen.maps(home);

        // without permission the centre button asks for it and the map keeps working at the default place
        home.findViewById(R.id.fabCenterMap).performClick();
        // Without a grant, the centre button requests coarse location and the camera stays on
        // StatusVariables.defaultLocation.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(StatusVariables.defaultLocation.latitude, map.getCameraPosition().target.latitude, 1e-6);
        assertNotNull(MapScreen.waitForMarker(map, "colosseum"));

        // The grant is recorded on the application shadow and then reported to Home through
        // onRequestPermissionsResult, as the system would do after its dialog.
        shadowOf(MyApplication.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        home.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LocationManager locationManager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.9009);
        fix.setLongitude(12.4833);
        fix.setTime(System.currentTimeMillis());
        // A network fix is fed in through the LocationManager shadow, with its time set to now.
        shadowOf(locationManager).simulateLocation(fix);

        // The marker is waited for until it holds the fix's exact latitude; then the stored user
        // location, the camera target and zoom 15 are checked.
        waitFor(() -> maps.markerUser.getPosition().latitude == 41.9009);
        assertEquals(12.4833, maps.markerUser.getPosition().longitude, 1e-9);
        assertEquals(41.9009, StatusVariables.locationGPS.latitude, 1e-9);
        assertEquals(41.9009, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(12.4833, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0.01);
    }

    @Test
    public void plusDialogShowsTheNearestPoiAndOpensEachPath() throws Exception {
        String me = registerAndLogin(newEmail(), "secret1", "plusser");
        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        MapScreen.waitForMarker(map, "colosseum");
        View fabPlus = home.findViewById(R.id.fabPlus);
        assertEquals(View.VISIBLE, fabPlus.getVisibility());

        // The nearest stored POI, Colosseum, titles the plus dialog. A user who is not a guide is
        // sent to AreYouTravelGuide for both tour and venue.
        Dialog plus = openPlus(fabPlus);
        assertEquals("Colosseum", ((TextView) plus.findViewById(R.id.titlePosition)).getText().toString());
        plus.findViewById(R.id.wrap_tour).performClick();
        assertEquals(AreYouTravelGuide.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        openPlus(fabPlus).findViewById(R.id.wrap_venue).performClick();
        assertEquals(AreYouTravelGuide.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The check-in and message paths open further dialogs rather than screens, and each is
        // checked by a view it contains.
        openPlus(fabPlus).findViewById(R.id.wrap_checkin).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.moreDays));

        openPlus(fabPlus).findViewById(R.id.wrap_message).performClick();
        TextView wallTitle = ShadowDialog.getLatestDialog().findViewById(R.id.messageTitle);
        assertTrue(wallTitle.getText().toString().startsWith("Wall of"));

        // a guide goes straight to the tour, venue and product screens
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject().put("userType", 2)));
        openPlus(fabPlus).findViewById(R.id.wrap_tour).performClick();
        Intent tour = shadowOf(home).getNextStartedActivity();
        assertEquals(CreateTour.class.getName(), tour.getComponent().getClassName());
        assertEquals("colosseum", Constants.objectMapper.readTree(tour.getStringExtra("categoryData")).get("id").asText());
        openPlus(fabPlus).findViewById(R.id.wrap_venue).performClick();
        Intent venue = shadowOf(home).getNextStartedActivity();
        assertEquals(NewPOICreation.class.getName(), venue.getComponent().getClassName());
        // The venue screen receives the map's bounds, whose top right latitude must exceed the
        // bottom left one.
        assertTrue(venue.getDoubleExtra("topRightLatitude", 0) > venue.getDoubleExtra("bottomLeftLatitude", 0));
        openPlus(fabPlus).findViewById(R.id.wrap_product).performClick();
        Intent product = shadowOf(home).getNextStartedActivity();
        assertEquals(MyServices.class.getName(), product.getComponent().getClassName());
        // The product screen receives the camera target's latitude as lat.
        assertEquals(map.getCameraPosition().target.latitude, product.getDoubleExtra("lat", 0), 1e-9);
    }

    /**
     * Fails unless the click shows a new dialog: the latest dialog before and after the click must
     * differ, and the new one must be showing.
     */
    private static Dialog openPlus(View fabPlus) {
        Dialog before = ShadowDialog.getLatestDialog();
        fabPlus.performClick();
        Dialog plus = ShadowDialog.getLatestDialog();
        assertNotSame(before, plus);
        assertTrue(plus.isShowing());
        return plus;
    }

    @Test
    public void nearQueriesUseAStrictSquareAndTheSortedOneSkipsOpenModes() throws Exception {
        SqliteStorage db = SqliteStorage.getInstance();
        // Four POIs around (10, 10): edge 0.5 degrees north, inside close by, an info point of
        // type 5 nearest of all, and far 2 degrees north.
        db.insertPoi(poi("edge", "1", 10.5, 10.0));
        db.insertPoi(poi("inside", "2", 10.2, 10.1));
        db.insertPoi(poi("info", "5", 10.0005, 10.0005));
        db.insertPoi(poi("far", "1", 12.0, 10.0));

        // A half-size of 0.5 leaves out edge, which is exactly 0.5 away, so the square's bounds
        // are strict. At 0.51 edge is included, giving 3, and far is included in neither.
        assertEquals(2, db.getNearPoisFromLocation(10.0, 10.0, 0.5).size());
        assertEquals(3, db.getNearPoisFromLocation(10.0, 10.0, 0.51).size());

        // the nearest POI is an info point whose type opens a link: the nearest one without an open mode wins
        assertEquals("inside", db.getNearSortedPoisFromLocation(10.0, 10.0).guid);
        // link lies nearer than inside (about 0.215 against 0.224 degrees) but carries its own
        // openMode, so it is skipped as well and inside still wins.
        ObjectNode withOwnMode = poi("link", "1", 10.19, 10.1);
        withOwnMode.put("openMode", "link");
        db.insertPoi(withOwnMode);
        assertEquals("inside", db.getNearSortedPoisFromLocation(10.0, 10.0).guid);
        // nothing within a degree
        assertNull(db.getNearSortedPoisFromLocation(30.0, 30.0));
    }

    @Test
    public void poiFetchMirrorsTheServerProviders() throws Exception {
        String me = registerAndLogin(newEmail(), "secret1", "visitor");
        // A provider entry for san-clemente is written for the signed-in user before the fetch.
        Rapi.updateProviders("san-clemente", new JSONObject().put("checkinType", 0));
        // The Intent carries the action work plus a centre and range. onHandleIntent is called
        // directly, so the fetch runs on the test thread and has finished when the call returns.
        Intent work = new Intent(MyApplication.getAppContext(), PoiProducerService.class).setAction("work")
                .putExtra("latitude", 41.890215).putExtra("longitude", 12.4918038).putExtra("range", 3.0);
        PoiProducerService service = Robolectric.buildService(PoiProducerService.class, work).create().get();
        service.onHandleIntent(work);

        SqliteStorage db = SqliteStorage.getInstance();
        // After one fetch the store holds the POI and its providers, including this user, plus the
        // sample guide's tour on colosseum; san-clemente has no tour providers, so that lookup
        // gives null.
        assertEquals("Basilica of San Clemente", db.getPoi("san-clemente").json.get("title").asText());
        assertTrue(db.getProvidersForPoi("san-clemente").toString().contains(me));
        assertNull(db.getTourProvidersForPoi("san-clemente"));
        assertTrue(db.getTourProvidersForPoi("colosseum").has("sampleguide"));
        boolean tourPoi = false;
        // Only POIs with tours come back from this query: colosseum must appear and san-clemente
        // must not.
        for (SqliteStorage.PoiInfo info : db.getPoiWithTourFromLocation(41.890215, 12.4918038, 1)) {
            tourPoi |= info.guid.equals("colosseum");
            assertTrue(!info.guid.equals("san-clemente"));
        }
        assertTrue(tourPoi);

        // a provider gone from the server is gone from the store after the next fetch
        assertTrue(Rapi.dropProvider("san-clemente"));
        service.onHandleIntent(work);
        assertTrue(!db.getProvidersForPoi("san-clemente").toString().contains(me));
        assertTrue(db.getTourProvidersForPoi("colosseum").has("sampleguide"));
    }

    /**
     * Builds the minimal POI JSON used by the near-query test: id, type, a title equal to the id,
     * and gps with lat and lon.
     */
    private static ObjectNode poi(String id, String type, double lat, double lon) {
        ObjectNode poi = Constants.objectMapper.createObjectNode();
        poi.put("id", id);
        poi.put("type", type);
        poi.put("title", id);
        poi.putObject("gps").put("lat", lat).put("lon", lon);
        return poi;
    }
}
