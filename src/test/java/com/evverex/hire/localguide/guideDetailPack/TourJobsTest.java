package com.evverex.hire.localguide.guideDetailPack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.CreateTour;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.SelectPoi;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.privatePoi.InfoBuddies;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TourJobsTest extends AppTestBase {

    /** Registers a user, makes it a guide (userType 2) and returns its id. */
    static String loginAsGuide() throws Exception {
        String id = registerAndLogin(newEmail(), "secret1", "Guide");
        ObjectNode me = Rapi.setUserInfo(id, new JSONObject().put("userType", 2));
        LoginManager.getInstance().setInfoLogin(me);
        return id;
    }

    static CreateTour openCreateTour(Intent intent) {
        return Robolectric.buildActivity(CreateTour.class, intent).setup().get();
    }

    static void fillTour(CreateTour tour, String title) {
        ((EditText) tour.findViewById(R.id.createTourTitle)).setText(title);
        ((EditText) tour.findViewById(R.id.createTourDescription)).setText("Around the forum");
        ((EditText) tour.findViewById(R.id.createTourPrice)).setText("15");
        ((EditText) tour.findViewById(R.id.createTourMinAttendees)).setText("2");
        ((EditText) tour.findViewById(R.id.createTourMaxAttendees)).setText("8");
        ((EditText) tour.findViewById(R.id.createTourMinAge)).setText("12");
        ((EditText) tour.findViewById(R.id.createTourMaxAge)).setText("80");
        ((RadioGroup) tour.findViewById(R.id.createTourJoinType)).check(R.id.createTourJoinEveryone);
    }

    static Intent saveTour(CreateTour tour) {
        tour.findViewById(R.id.createTourSave).performClick();
        waitFor(tour::isFinishing);
        assertEquals(10, shadowOf(tour).getResultCode());
        return shadowOf(tour).getResultIntent();
    }

    @Test
    public void guideCreatesEditsAndDeletesATourFromThePoi() throws Exception {
        String guide = loginAsGuide();
        ObjectNode poi = Rapi.detailCategory("roman-forum", (retrofit2.Callback<JsonNode>) null);

        // the POI screen's "I'm here" offers the tour to a guide
        Intent poiIntent = new Intent().putExtra("categoryData", poi.toString());
        PrivatePoi poiScreen = Robolectric.buildActivity(PrivatePoi.class, poiIntent).setup().get();
        waitFor(() -> {
            TextView imHere = poiScreen.findViewById(R.id.imHere);
            return imHere != null && imHere.isShown() && imHere.getText().toString().equals(poiScreen.getString(R.string.createTour));
        });
        poiScreen.findViewById(R.id.imHere).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent createIntent = shadowOf(poiScreen).getNextStartedActivityForResult().intent;
        assertEquals(CreateTour.class.getName(), createIntent.getComponent().getClassName());

        CreateTour tour = openCreateTour(createIntent);
        fillTour(tour, "Forum at dusk");

        // links picked in SelectPoi
        tour.findViewById(R.id.createTourSelectLinks).performClick();
        Intent selectIntent = shadowOf(tour).getNextStartedActivityForResult().intent;
        SelectPoi select = Robolectric.buildActivity(SelectPoi.class, selectIntent).setup().get();
        ListView places = select.findViewById(R.id.selectPoiList);
        waitFor(() -> places.getAdapter().getCount() > 0);
        shadowOf(places).performItemClick(0);
        String linkId = ((ObjectNode) places.getAdapter().getItem(0)).get("id").asText();
        shadowOf(select).clickMenuItem(208);
        shadowOf(tour).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(tour.getString(R.string.tourLinksCount, 1), ((TextView) tour.findViewById(R.id.createTourLinks)).getText().toString());

        // a GPX file picked from the device is uploaded
        tour.findViewById(R.id.createTourPickGpx).performClick();
        Intent pick = shadowOf(tour).getNextStartedActivityForResult().intent;
        File gpx = File.createTempFile("walk", ".gpx");
        Files.write(gpx.toPath(), "<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"41.89\" lon=\"12.48\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        shadowOf(tour).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        TextView gpxLabel = tour.findViewById(R.id.createTourGpx);
        waitFor(() -> gpxLabel.getText().toString().equals(tour.getString(R.string.tourGpxAttached)));

        Intent result = saveTour(tour);
        assertEquals("roman-forum", result.getStringExtra("idCategory"));

        ObjectNode stored = Rapi.detailProviders("roman-forum");
        assertEquals(1, stored.get("checkinType").asInt());
        assertEquals("Forum at dusk", stored.path("translations").path(LoginManager.getInstance().getLanguages().get(0).asText()).path("title").asText());
        assertEquals("15", stored.get("price").asText());
        assertEquals("EUR", stored.get("currency").asText());
        assertEquals(8, stored.path("attendees").path("maxQuantity").asInt());
        assertEquals(12, stored.path("attendees").path("ageMin").asInt());
        assertEquals(1, stored.get("joinType").asInt());
        assertEquals(linkId, stored.path("links").path(0).path("id").asText());
        String gpxUrl = stored.path("attachments").path(0).path("url").asText();
        assertTrue(gpxUrl.length() > 0);
        // on the POI (map count) and the wall's tours
        assertTrue(SqliteStorage.getInstance().getTourProvidersForPoi("roman-forum").has(guide));
        assertTrue(SqliteStorage.getInstance().countProvidersForPoi("roman-forum") >= 1);
        // in MyProviders
        MyProviders mine = Robolectric.buildActivity(MyProviders.class).setup().get();
        ListView list = mine.findViewById(R.id.myProvidersList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("Forum at dusk", ((TextView) list.getChildAt(0).findViewById(R.id.titleProvider)).getText().toString());

        // editing keeps the id
        new com.evverex.hire.localguide.arrayAdapters.IamHereButton().iamHereGuide(poiScreen, poi, stored);
        CreateTour edit = openCreateTour(shadowOf(poiScreen).getNextStartedActivityForResult().intent);
        assertEquals("Forum at dusk", ((EditText) edit.findViewById(R.id.createTourTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.createTourTitle)).setText("Forum by night");
        saveTour(edit);
        ObjectNode edited = Rapi.detailProviders("roman-forum");
        assertEquals("roman-forum", edited.get("id").asText());
        assertEquals(stored.get("joinId").asText(), edited.get("joinId").asText());
        assertEquals(gpxUrl, edited.path("attachments").path(0).path("url").asText());
        assertEquals(1, Rapi.myProviders().size());

        // deleting drops it
        new com.evverex.hire.localguide.arrayAdapters.IamHereButton().iamHereGuide(poiScreen, poi, edited);
        CreateTour delete = openCreateTour(shadowOf(poiScreen).getNextStartedActivityForResult().intent);
        delete.findViewById(R.id.createTourDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        assertNull(Rapi.detailProviders("roman-forum"));
        assertEquals(0, Rapi.myProviders().size());
        ObjectNode tours = SqliteStorage.getInstance().getTourProvidersForPoi("roman-forum");
        assertTrue(tours == null || !tours.has(guide));
    }
}
