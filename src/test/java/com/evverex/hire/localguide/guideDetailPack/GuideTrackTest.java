package com.evverex.hire.localguide.guideDetailPack;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.GuideTrack;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuideTrackTest extends AppTestBase {

    /**
     * Finds the map of the screen's map fragment and waits until it holds exactly the expected
     * number of polylines. It then advances the main looper by 400 ms so the delayed camera fit
     * has run before callers read the camera.
     */
    static GoogleMap drawn(GuideTrack track, int polylines) {
        GoogleMap map = TourJobsTest.mapOf((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map));
        waitFor(() -> map.getPolylines().size() == polylines);
        // the camera is fitted after a short delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return map;
    }

    /**
     * Writes the GPX text to a temporary file, uploads it with Rapi.uploadPicture and builds a
     * download URL from the returned path, then opens GuideTrack on that URL with a fixed title.
     */
    static GuideTrack openTrack(String gpx) throws Exception {
        File file = File.createTempFile("track", ".gpx");
        Files.write(file.toPath(), gpx.getBytes(StandardCharsets.UTF_8));
        String url = MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + Rapi.uploadPicture(file).get("path").asText();
        return Robolectric.buildActivity(GuideTrack.class, new Intent().putExtra("urlGpx", url).putExtra("title", "Test walk")).setup().get();
    }

    @Test
    public void theTourTrackIsDrawnFittedAndExported() throws Exception {
        registerAndLogin(newEmail(), "secret1", "Walker");
        ObjectNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide").deepCopy();
        TourDetail detail = TourDetailTest.openTourDetail("sampleguide", tour);
        detail.findViewById(R.id.guideTrack).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(GuideTrack.class.getName(), open.getComponent().getClassName());
        GuideTrack track = Robolectric.buildActivity(GuideTrack.class, open).setup().get();

        GoogleMap map = drawn(track, 1);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        // The sample tour's track is a single line of 16 points, with 2 markers.
        assertEquals(16, map.getPolylines().get(0).getPoints().size());
        assertEquals(2, map.getMarkers().size());
        LatLng target = map.getCameraPosition().target;
        // The fitted camera is checked against a small latitude and longitude box, not an exact
        // point.
        assertTrue(target.latitude > 41.889 && target.latitude < 41.893 && target.longitude > 12.485 && target.longitude < 12.493);

        // a device has one external storage holding Download (Robolectric keeps two apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Both storage permissions are granted up front so the export can write to the shared
        // Download directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Menu item 1 starts the export whose file is read below.
        shadowOf(track).clickMenuItem(1);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Colosseum_and_Forum_walk.gpx");
        // The snackbar action only appears after the export, so waiting for it also means the file
        // is there to read.
        waitFor(() -> track.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("<trkpt"));
        track.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent view = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent uses a content URI on the app's own provider authority, the package name
        // plus .provider, rather than a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals(track.getPackageName() + ".provider", view.getData().getAuthority());
    }

    @Test
    public void routesAndWaypointsAreDrawnWhenThereIsNoTrackAndBadFilesAreRefused() throws Exception {
        registerAndLogin(newEmail(), "secret1", "Mapper");
        // Two waypoints and two routes of 2 and 3 points, with no track: each route becomes a
        // polyline, hence the wait for 2, and the second polyline has 3 points.
        GuideTrack routes = openTrack("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                + "<wpt lat=\"41.90\" lon=\"12.40\"><name>Start</name></wpt><wpt lat=\"41.80\" lon=\"12.60\"><name>End</name></wpt>"
                + "<rte><rtept lat=\"41.90\" lon=\"12.40\"/><rtept lat=\"41.85\" lon=\"12.50\"/></rte>"
                + "<rte><rtept lat=\"41.85\" lon=\"12.50\"/><rtept lat=\"41.80\" lon=\"12.60\"/><rtept lat=\"41.81\" lon=\"12.61\"/></rte></gpx>");
        GoogleMap map = drawn(routes, 2);
        assertEquals(3, map.getPolylines().get(1).getPoints().size());
        // only the waypoints are marked, and the camera frames them
        assertEquals(2, map.getMarkers().size());
        Marker first = map.getMarkers().get(0);
        assertEquals("Start", first.getTitle());
        // The camera target (41.85, 12.50) is the midpoint of the waypoints (41.90, 12.40) and
        // (41.80, 12.60).
        assertEquals(41.85, map.getCameraPosition().target.latitude, 1e-3);
        assertEquals(12.50, map.getCameraPosition().target.longitude, 1e-3);

        // two tracks of which one has two segments: a line per track, start and end marked
        GuideTrack tracks = openTrack("<gpx version=\"1.0\"><trk><trkseg><trkpt lat=\"41.0\" lon=\"12.0\"/><trkpt lat=\"41.1\" lon=\"12.1\"/></trkseg>"
                + "<trkseg><trkpt lat=\"41.2\" lon=\"12.2\"/></trkseg></trk><trk><trkseg><trkpt lat=\"41.3\" lon=\"12.3\"/><trkpt lat=\"41.4\" lon=\"12.4\"/></trkseg></trk>"
                + "<rte><rtept lat=\"40.0\" lon=\"10.0\"/><rtept lat=\"40.1\" lon=\"10.1\"/></rte></gpx>");
        // Two polylines for two tracks means the route is not drawn when tracks exist. The first
        // track's segments join into one line of 2 + 1 = 3 points. The markers sit at the first
        // point, 41.0, and the last, 41.4, and the camera's 41.2 is their midpoint.
        GoogleMap trackMap = drawn(tracks, 2);
        assertEquals(3, trackMap.getPolylines().get(0).getPoints().size());
        assertEquals(2, trackMap.getMarkers().size());
        assertEquals(41.0, trackMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(41.4, trackMap.getMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals(41.2, trackMap.getCameraPosition().target.latitude, 1e-2);

        // a track without points is drawn as an empty line
        GuideTrack empty = openTrack("<gpx version=\"1.1\"><trk><trkseg></trkseg></trk></gpx>");
        // An empty segment still yields one polyline, with zero points.
        assertEquals(0, drawn(empty, 1).getPolylines().get(0).getPoints().size());

        GuideTrack bad = openTrack("<html><body>not a track</body></html>");
        // A file that is not GPX produces an alert with errorParsingRoute; pressing its positive
        // button and idling the looper lets the screen finish.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(bad.getString(R.string.errorParsingRoute), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bad.isFinishing());
    }
}
