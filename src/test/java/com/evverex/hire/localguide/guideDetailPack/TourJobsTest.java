/*
 * Robolectric tests that drive a guide's tour work from start to finish. A user is registered and
 * made a guide, tours are saved through the CreateTour screen or written straight through Rapi,
 * and the outcome is checked in Rapi's stored providers, the SqliteStorage cache, the MyProviders
 * list, the Home map and the GuideGroupChat screen. loginAsGuide (or switchAccount plus
 * setInfoLogin) must run before putTour or a CreateTour save, so the tour belongs to the signed-in
 * guide. Robolectric neither routes activity results nor runs started services by itself, so the
 * tests build each started activity from its intent, feed results back with receiveResult and run
 * PoiProducerService by hand. Asynchronous steps are awaited by polling a condition with waitFor.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.CreateTour;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.home.PoiProducerService;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.SelectPoi;
import com.evverex.hire.localguide.groupChat.GuideGroupChat;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.home.Home;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers such as registerAndLogin, newEmail, switchAccount and waitFor are called unqualified and
 * are not statically imported, so they come from the AppTestBase hierarchy.
 */
public class TourJobsTest extends AppTestBase {

    /** Registers a user, makes it a guide (userType 2) and returns its id. */
    static String loginAsGuide() throws Exception {
        // registerAndLogin yields the new account's id, which later assertions compare against
        // provider and joiner ids.
        String id = registerAndLogin(newEmail(), "secret1", "Guide");
        // The server record is switched to userType 2, and the node this call returns is what gets
        // pushed into LoginManager below.
        ObjectNode me = Rapi.setUserInfo(id, new JSONObject().put("userType", 2));
        // The in-app login state is replaced with the updated user, so screens read in this
        // process see the guide type as well as the server.
        LoginManager.getInstance().setInfoLogin(me);
        return id;
    }

    /** Stores a tour of the signed-in guide at the POI as CreateTour writes it. */
    static ObjectNode putTour(String poiId, String title, int maxQuantity, LocalDate start, LocalDate end, String startTime, String endTime) throws Exception {
        // The cast to a null Callback picks the detailCategory overload that takes a callback; the
        // test uses the node it returns directly.
        ObjectNode poi = Rapi.detailCategory(poiId, (retrofit2.Callback<JsonNode>) null);
        ObjectNode tour = Constants.objectMapper.createObjectNode();
        // The tour is keyed by the POI id, which is why detailProviders(poiId) finds it later and
        // why edits are expected to keep that id.
        tour.put("id", poiId);
        tour.put("categoryId", poiId);
        // The tests treat checkinType 1 as a tour and 0 as a check-in: MyProviders rows are told
        // apart by this value, with "Tour on " and "Check-in on " labels.
        tour.put("checkinType", 1);
        tour.set("type", poi.get("type"));
        tour.set("gps", poi.get("gps"));
        // Only an English translation is written; getTitleForMyLanguage is what reads the title
        // back in the assertions.
        tour.putObject("translations").putObject("en").put("title", title).put("description", title + " with a guide");
        ObjectNode schedule = tour.putObject("schedule");
        schedule.put("startDate", start.toString()).put("endDate", end.toString());
        // One daily slot is stored; GuideGroupChat judges running, scheduled or over from these
        // dates and times.
        schedule.putArray("dailyTime").addObject().put("startTime", startTime).put("endTime", endTime);
        tour.put("price", "30");
        tour.put("currency", "EUR");
        tour.putObject("attendees").put("minQuantity", 1).put("maxQuantity", maxQuantity).put("ageMin", 10).put("ageMax", 70);
        tour.put("joinType", 1);
        // A random suffix gives each tour its own joinId, which a tourist's join record later uses
        // as its own provider key.
        tour.put("joinId", "join-" + UUID.randomUUID());
        // The whole palatine-hill POI node is embedded as the single link, not just its id.
        tour.putArray("links").add(Rapi.detailCategory("palatine-hill", (retrofit2.Callback<JsonNode>) null));
        // updateProviders takes an org.json JSONObject, so the Jackson tree is serialised and
        // reparsed; callers read gps and joinId from the returned node.
        return (ObjectNode) Rapi.updateProviders(poiId, new JSONObject(tour.toString()));
    }

    /** Loads the POIs and their providers around a place into SQLite, as the map does when it moves there. */
    static void browseMapAround(double lat, double lon) {
        // addWork only starts the service; the intent is queued and nothing runs yet.
        PoiProducerService.addWork(MyApplication.getAppContext(), lat, lon, 5);
        // The queued intent is taken from the shadow application's started-service list.
        Intent work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // handleIntent runs the service's work on this thread, so the SQLite cache is filled
        // before browseMapAround returns.
        Robolectric.buildIntentService(PoiProducerService.class, work).create().handleIntent();
    }

    static CreateTour openCreateTour(Intent intent) {
        // setup() moves the activity through create, start and resume, so its views exist when
        // this returns.
        return Robolectric.buildActivity(CreateTour.class, intent).setup().get();
    }

    /**
     * These values are asserted after saving: price "15" stays a string, max attendees 8, min age
     * 12, and "join everyone" is stored as joinType 1.
     */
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

    /**
     * The save click alone does not finish the screen; isFinishing is polled, then result code 10
     * is required before the result intent is handed back.
     */
    static Intent saveTour(CreateTour tour) {
        tour.findViewById(R.id.createTourSave).performClick();
        waitFor(tour::isFinishing);
        assertEquals(10, shadowOf(tour).getResultCode());
        return shadowOf(tour).getResultIntent();
    }

    @Test
    public void guideCreatesEditsAndDeletesATourFromThePoi() throws Exception {
        // The guide's id is kept so later checks can find this guide among the POI's tour
        // providers.
        String guide = loginAsGuide();
        ObjectNode poi = Rapi.detailCategory("roman-forum", (retrofit2.Callback<JsonNode>) null);

        // the POI screen's "I'm here" offers the tour to a guide
        Intent poiIntent = new Intent().putExtra("categoryData", poi.toString());
        // PrivatePoi reads the POI from the categoryData extra as a JSON string.
        PrivatePoi poiScreen = Robolectric.buildActivity(PrivatePoi.class, poiIntent).setup().get();
        // Polls until the imHere button is visible and shows the createTour text, so the click
        // below reaches the tour action and not some other label of that button.
        waitFor(() -> {
            TextView imHere = poiScreen.findViewById(R.id.imHere);
            return imHere != null && imHere.isShown() && imHere.getText().toString().equals(poiScreen.getString(R.string.createTour));
        });
        poiScreen.findViewById(R.id.imHere).performClick();
        // The first item of the dialog opened by imHere is the one that starts CreateTour.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The started activity is only recorded by the shadow; the test builds CreateTour itself
        // from this same intent.
        Intent createIntent = shadowOf(poiScreen).getNextStartedActivityForResult().intent;
        assertEquals(CreateTour.class.getName(), createIntent.getComponent().getClassName());

        CreateTour tour = openCreateTour(createIntent);
        fillTour(tour, "Forum at dusk");

        // links picked in SelectPoi
        tour.findViewById(R.id.createTourSelectLinks).performClick();
        Intent selectIntent = shadowOf(tour).getNextStartedActivityForResult().intent;
        SelectPoi select = Robolectric.buildActivity(SelectPoi.class, selectIntent).setup().get();
        ListView places = select.findViewById(R.id.selectPoiList);
        // SelectPoi fills its list asynchronously, so rows are awaited before the first one is
        // clicked.
        waitFor(() -> places.getAdapter().getCount() > 0);
        shadowOf(places).performItemClick(0);
        // The picked POI's id is kept to compare with links[0].id in the stored tour.
        String linkId = ((ObjectNode) places.getAdapter().getItem(0)).get("id").asText();
        // Menu item 208 closes SelectPoi with its result set; the code and intent are then handed
        // to CreateTour by hand.
        shadowOf(select).clickMenuItem(208);
        shadowOf(tour).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The label must show a count of exactly one link after the single pick.
        assertEquals(tour.getString(R.string.tourLinksCount, 1), ((TextView) tour.findViewById(R.id.createTourLinks)).getText().toString());

        // a GPX file picked from the device is uploaded
        tour.findViewById(R.id.createTourPickGpx).performClick();
        Intent pick = shadowOf(tour).getNextStartedActivityForResult().intent;
        // A temporary file holding one track point stands in for a user's GPX file, and its file
        // URI is returned as if from the picker.
        File gpx = File.createTempFile("walk", ".gpx");
        Files.write(gpx.toPath(), "<gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"41.89\" lon=\"12.48\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8));
        shadowOf(tour).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gpx)));
        TextView gpxLabel = tour.findViewById(R.id.createTourGpx);
        // The upload runs asynchronously; the label switches to tourGpxAttached once it completes.
        waitFor(() -> gpxLabel.getText().toString().equals(tour.getString(R.string.tourGpxAttached)));

        Intent result = saveTour(tour);
        // The result intent names the POI under which the tour was saved.
        assertEquals("roman-forum", result.getStringExtra("idCategory"));

        ObjectNode stored = Rapi.detailProviders("roman-forum");
        assertEquals(1, stored.get("checkinType").asInt());
        assertEquals("Forum at dusk", SearchCategoriesManager.getTitleForMyLanguage(stored));
        assertEquals("15", stored.get("price").asText());
        assertEquals("EUR", stored.get("currency").asText());
        assertEquals(8, stored.path("attendees").path("maxQuantity").asInt());
        assertEquals(12, stored.path("attendees").path("ageMin").asInt());
        assertEquals(1, stored.get("joinType").asInt());
        assertEquals(linkId, stored.path("links").path(0).path("id").asText());
        // The uploaded GPX must come back as a non-empty URL in the first attachment; that URL is
        // kept to check that edits preserve it.
        String gpxUrl = stored.path("attachments").path(0).path("url").asText();
        assertTrue(gpxUrl.length() > 0);
        // on the POI (map count) and the wall's tours
        assertTrue(SqliteStorage.getInstance().getTourProvidersForPoi("roman-forum").has(guide));
        assertTrue(SqliteStorage.getInstance().countProvidersForPoi("roman-forum") >= 1);
        // in MyProviders
        MyProviders mine = Robolectric.buildActivity(MyProviders.class).setup().get();
        ListView list = mine.findViewById(R.id.myProvidersList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // populateItems creates the row views so getChildAt(0) is not null.
        shadowOf(list).populateItems();
        assertEquals("Forum at dusk", ((TextView) list.getChildAt(0).findViewById(R.id.titleProvider)).getText().toString());

        // editing keeps the id
        new com.evverex.hire.localguide.arrayAdapters.IamHereButton().iamHereGuide(poiScreen, poi, stored);
        CreateTour edit = openCreateTour(shadowOf(poiScreen).getNextStartedActivityForResult().intent);
        assertEquals("Forum at dusk", ((EditText) edit.findViewById(R.id.createTourTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.createTourTitle)).setText("Forum by night");
        saveTour(edit);
        ObjectNode edited = Rapi.detailProviders("roman-forum");
        // The edited tour keeps the POI id, the earlier joinId and the same attachment URL.
        assertEquals("roman-forum", edited.get("id").asText());
        assertEquals(stored.get("joinId").asText(), edited.get("joinId").asText());
        assertEquals(gpxUrl, edited.path("attachments").path(0).path("url").asText());
        // A count of one proves the edit replaced the tour rather than adding a second one.
        assertEquals(1, Rapi.myProviders().size());

        // deleting drops it
        new com.evverex.hire.localguide.arrayAdapters.IamHereButton().iamHereGuide(poiScreen, poi, edited);
        CreateTour delete = openCreateTour(shadowOf(poiScreen).getNextStartedActivityForResult().intent);
        // Deleting asks for confirmation; the positive button performs the removal and finishes
        // the screen.
        delete.findViewById(R.id.createTourDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(delete::isFinishing);
        assertNull(Rapi.detailProviders("roman-forum"));
        assertEquals(0, Rapi.myProviders().size());
        ObjectNode tours = SqliteStorage.getInstance().getTourProvidersForPoi("roman-forum");
        // With no tours left the cache may return null, so either null or a node without the guide
        // passes.
        assertTrue(tours == null || !tours.has(guide));
    }

    @Test
    public void aTourWithoutTitleOrEndingBeforeItStartsIsRefused() throws Exception {
        loginAsGuide();
        ObjectNode poi = Rapi.detailCategory("colosseo-metro", (retrofit2.Callback<JsonNode>) null);
        // The providerDetail extra is the text "null", which opens the form as a new tour.
        CreateTour tour = openCreateTour(new Intent().putExtra("createTour", true)
                .putExtra("categoryData", poi.toString()).putExtra("providerDetail", "null"));

        // Saving with an empty title is refused with a toast and nothing is stored.
        tour.findViewById(R.id.createTourSave).performClick();
        assertEquals(tour.getString(R.string.youHaveToAddTourTitleToBeVisible), ShadowToast.getTextOfLatestToast());

        ((EditText) tour.findViewById(R.id.createTourTitle)).setText("Metro meeting");
        tour.findViewById(R.id.createTourEndDate).performClick();
        DatePickerDialog endDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months are zero-based, hence getMonthValue() - 1; for a date in March the
        // listener gets 2. An end date of yesterday is refused as soon as it is set.
        shadowOf(endDate).getOnDateSetListenerCallback().onDateSet(null, yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        assertEquals(tour.getString(R.string.DepartureTimeBefore), ShadowToast.getTextOfLatestToast());

        // A start at 10:00 with an end at 9:00 passes date checks but fails the save with
        // departureBeforeArrival.
        setTime(tour, R.id.createTourStartTime, 10);
        setTime(tour, R.id.createTourEndTime, 9);
        tour.findViewById(R.id.createTourSave).performClick();
        assertEquals(tour.getString(R.string.departureBeforeArrival), ShadowToast.getTextOfLatestToast());
        // The screen stays open and no provider is stored after the refused saves.
        assertFalse(tour.isFinishing());
        assertEquals(0, Rapi.myProviders().size());
    }

    /**
     * Opens the time picker bound to the field, sets the hour with minute 0, and confirms with the
     * positive button.
     */
    static void setTime(CreateTour tour, int field, int hour) {
        tour.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static GoogleMap mapOf(SupportMapFragment fragment) {
        // A one-element array holds the map, because a lambda can only assign to a field or array
        // element, not to a local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through the main looper; idling it runs the callback,
        // otherwise map[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void myCheckinsAndToursListGoToAndDelete() throws Exception {
        loginAsGuide();
        // The tour runs from today to tomorrow, and the check-in at celio-trattoria is stored with
        // checkinType 0, so the guide has two providers.
        putTour("colosseo-metro", "Metro start", 5, LocalDate.now(), LocalDate.now().plusDays(1), "09:00:00", "10:00:00");
        ObjectNode checkin = Constants.objectMapper.createObjectNode().put("categoryId", "celio-trattoria").put("checkinType", 0);
        checkin.putObject("schedule").put("startDate", LocalDate.now().toString()).put("endDate", LocalDate.now().toString())
                .putArray("dailyTime").addObject().put("startTime", "13:00:00").put("endTime", "14:00:00");
        Rapi.updateProviders("celio-trattoria", new JSONObject(checkin.toString()));

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView visits = home.findViewById(R.id.yourVisits);
        // The Home counter must read the schedules string for 2 before it is clicked.
        waitFor(() -> visits.getText().toString().equals(home.getString(R.string.schedules, 2)));
        visits.performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        MyProviders mine = Robolectric.buildActivity(MyProviders.class, open).setup().get();
        ListView list = mine.findViewById(R.id.myProvidersList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The list order is not assumed; if item 0 has checkinType 1 the tour is row 0 and the
        // check-in row 1, otherwise the reverse.
        int tourRow = ((ObjectNode) list.getAdapter().getItem(0)).get("checkinType").asInt() == 1 ? 0 : 1;
        shadowOf(list).populateItems();
        assertEquals("Metro start", ((TextView) list.getChildAt(tourRow).findViewById(R.id.titleProvider)).getText().toString());
        assertTrue(((TextView) list.getChildAt(tourRow).findViewById(R.id.typeProvider)).getText().toString().startsWith("Tour on "));
        assertTrue(((TextView) list.getChildAt(1 - tourRow).findViewById(R.id.typeProvider)).getText().toString().startsWith("Check-in on "));

        // a tour opens its group chat
        list.performItemClick(null, tourRow, 0);
        assertEquals(GuideGroupChat.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

        // "go to" closes the list and moves the map to the check-in
        list.performItemClick(null, 1 - tourRow, 0);
        // Item 0 of the check-in dialog is "go to", which finishes MyProviders with the GOTO
        // result code.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(mine.isFinishing());
        assertEquals(MyProviders.GOTO, shadowOf(mine).getResultCode());
        // The result is delivered to Home by hand; Home is then expected to move the map camera to
        // the check-in's gps.
        shadowOf(home).receiveResult(open, MyProviders.GOTO, shadowOf(mine).getResultIntent());
        Fragment maps = home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
        GoogleMap map = mapOf((SupportMapFragment) maps.getChildFragmentManager().findFragmentById(R.id.map));
        JsonNode gps = Rapi.detailCategory("celio-trattoria", (retrofit2.Callback<JsonNode>) null).get("gps");
        // Camera latitude and longitude must match the POI's gps within 1e-6.
        assertEquals(gps.get("lat").asDouble(), map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(gps.get("lon").asDouble(), map.getCameraPosition().target.longitude, 1e-6);

        // delete
        MyProviders again = Robolectric.buildActivity(MyProviders.class).setup().get();
        ListView list2 = again.findViewById(R.id.myProvidersList);
        waitFor(() -> list2.getAdapter().getCount() == 2);
        // The check-in row is found by checkinType 0, again without relying on order.
        int checkinRow = ((ObjectNode) list2.getAdapter().getItem(0)).get("checkinType").asInt() == 0 ? 0 : 1;
        list2.performItemClick(null, checkinRow, 0);
        // Item 2 of the row dialog asks to delete, and the positive button confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list2.getAdapter().getCount() == 1);
        assertEquals(again.getString(R.string.checkinRemoved), ShadowToast.getTextOfLatestToast());
        // Only the tour remains after the check-in is removed.
        assertEquals(1, Rapi.myProviders().size());
    }

    @Test
    public void guideGroupChatShowsWallJoinedUsersEditsAndDeletes() throws Exception {
        String guideEmail = newEmail();
        String guide = switchAccount(guideEmail, "secret1", "Guide");
        // switchAccount signs in as the account, and the guide type is then set and pushed into
        // LoginManager, as loginAsGuide does.
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(guide, new JSONObject().put("userType", 2)));
        // The tour runs from yesterday to tomorrow, so GuideGroupChat shows it as running now.
        ObjectNode tour = putTour("arch-of-constantine", "Arch walk", 5, LocalDate.now().minusDays(1), LocalDate.now().plusDays(1), "09:00:00", "10:00:00");
        double lat = tour.get("gps").get("lat").asDouble(), lon = tour.get("gps").get("lon").asDouble();
        String tourist = switchAccount(newEmail(), "secret1", "Tina");
        String joinId = tour.get("joinId").asText();
        // While signed in as the tourist, a join record is stored under the tour's joinId as its
        // own key, with checkinType 2 and the guide as providerId; that key keeps it apart from
        // the guide's tour stored under the POI id.
        Rapi.updateProviders(joinId, new JSONObject(tour.deepCopy().put("checkinType", 2).put("categoryId", "arch-of-constantine")
                .put("providerId", guide).put("id", joinId).toString()));
        // The tourist's question becomes the first entry on the tour wall.
        Rapi.postMessageOnTourWall(lat, lon, "arch-of-constantine", guide, "Is it accessible?");

        switchAccount(guideEmail, "secret1", "Guide");
        // Signing back in as the guide and loading the cache around the tour's gps precedes
        // opening MyProviders.
        browseMapAround(lat, lon);
        MyProviders mine = Robolectric.buildActivity(MyProviders.class).setup().get();
        ListView list = mine.findViewById(R.id.myProvidersList);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        GuideGroupChat chat = Robolectric.buildActivity(GuideGroupChat.class, shadowOf(mine).getNextStartedActivity()).setup().get();

        assertEquals("Arch walk", ((TextView) chat.findViewById(R.id.guideTitle)).getText().toString());
        assertEquals(chat.getString(R.string.now), ((TextView) chat.findViewById(R.id.tourElapsed)).getText().toString());
        ListView wall = chat.findViewById(R.id.chat);
        waitFor(() -> wall.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.message)).setText("Yes, step free");
        chat.findViewById(R.id.send).performClick();
        // Sending is only done once both the server wall and the on-screen list hold two messages.
        waitFor(() -> Rapi.getTourWall(lat, lon, "arch-of-constantine", guide).size() == 2 && ((ListView) chat.findViewById(R.id.chat)).getAdapter().getCount() == 2);

        // who joined
        chat.findViewById(R.id.poiMoreOptions).performClick();
        // Item 3 of the options dialog opens the list of joined users in fragmentContainer; the
        // fragment and its list appear asynchronously.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(() -> {
            Fragment joined = chat.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            return joined != null && joined.getView() != null
                    && ((ListView) joined.getView().findViewById(R.id.listview)).getAdapter().getCount() == 1;
        });
        ListView joinedList = chat.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView().findViewById(R.id.listview);
        // The only joiner must be the tourist whose join record was stored above.
        assertEquals(tourist, ((ObjectNode) joinedList.getAdapter().getItem(0)).get("id").asText());
        chat.onBackPressed();

        // edit
        chat.findViewById(R.id.poiMoreOptions).performClick();
        // Item 1 opens CreateTour for this tour; the saved result is sent back to the chat with
        // result code 10, after which the title must show the edit.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent editIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        CreateTour edit = openCreateTour(editIntent);
        ((EditText) edit.findViewById(R.id.createTourTitle)).setText("Arch at noon");
        Intent saved = saveTour(edit);
        shadowOf(chat).receiveResult(editIntent, 10, saved);
        assertEquals("Arch at noon", ((TextView) chat.findViewById(R.id.guideTitle)).getText().toString());

        // delete
        chat.findViewById(R.id.poiMoreOptions).performClick();
        // Item 2 deletes the tour after confirmation; the chat then finishes with result code 983
        // and the tour is gone from the server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        assertEquals(983, shadowOf(chat).getResultCode());
        assertNull(Rapi.detailProviders("arch-of-constantine"));
    }

    static GuideGroupChat openGroupChat(ObjectNode poi, LocalDate start, LocalDate end, String startTime, String endTime) {
        // Works on a copy of the POI marked as a tour with one schedule slot; nothing is written
        // to the server, the chat gets the JSON only through providerDetail.
        ObjectNode tour = poi.deepCopy().put("checkinType", 1);
        tour.putObject("schedule").put("startDate", start.toString()).put("endDate", end.toString())
                .putArray("dailyTime").addObject().put("startTime", startTime).put("endTime", endTime);
        return Robolectric.buildActivity(GuideGroupChat.class, new Intent().putExtra("providerDetail", tour.toString())).setup().get();
    }

    @Test
    public void theTourScheduleShowsWhetherItIsRunningScheduledOrOver() throws Exception {
        loginAsGuide();
        ObjectNode poi = Rapi.detailCategory("palatine-hill", (retrofit2.Callback<JsonNode>) null);
        LocalDate today = LocalDate.now();

        GuideGroupChat running = openGroupChat(poi, today.minusDays(1), today.plusDays(1), "10:00:00", "12:00:00");
        // From yesterday to tomorrow counts as running, and the date text spans two lines.
        assertEquals(running.getString(R.string.now), ((TextView) running.findViewById(R.id.tourElapsed)).getText().toString());
        assertEquals(2, ((TextView) running.findViewById(R.id.tourDate)).getText().toString().split("\n").length);

        GuideGroupChat scheduled = openGroupChat(poi, today.plusDays(1), today.plusDays(1), "10:00:00", "12:00:00");
        assertEquals(scheduled.getString(R.string.scheduled2), ((TextView) scheduled.findViewById(R.id.tourElapsed)).getText().toString());
        String oneDay = ((TextView) scheduled.findViewById(R.id.tourDate)).getText().toString();
        // Only the time of day of this calendar value matters: it formats 12:00 with the default
        // locale's short time style, the same way the chat shows the end time "12:00:00".
        assertTrue(oneDay, oneDay.endsWith(" \u00f7 " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(
                new java.util.GregorianCalendar(2016, 10, 28, 12, 0).getTime())));

        GuideGroupChat over = openGroupChat(poi, today.minusDays(1), today.minusDays(1), "10:00:00", "12:00:00");
        // A tour that ended yesterday is shown as elapsed.
        assertEquals(over.getString(R.string.elapsed), ((TextView) over.findViewById(R.id.tourElapsed)).getText().toString());

        // a check-in without a schedule opens with no dates
        GuideGroupChat undated = Robolectric.buildActivity(GuideGroupChat.class, new Intent().putExtra("providerDetail", poi.deepCopy().put("checkinType", 1).toString())).setup().get();
        assertEquals("", ((TextView) undated.findViewById(R.id.tourDate)).getText().toString());

        ListView wall = running.findViewById(R.id.chat);
        // refused posts are flagged; a retry of the older one that fails again flags that row
        LoginManager.getInstance().loginToken = "expired";
        for (int row = 0; row < 2; row++) {
            ((EditText) running.findViewById(R.id.message)).setText("Post " + row);
            running.findViewById(R.id.send).performClick();
            // The message at the row just sent is fetched and polled until its failure is flagged.
            Message posted = (Message) wall.getAdapter().getItem(row);
            waitFor(() -> posted.errorSync);
        }
        Message older = (Message) wall.getAdapter().getItem(0);
        // A row view built by the adapter is passed so the item-click listener receives a real
        // row; the following confirmation retries sending that message.
        wall.performItemClick(wall.getAdapter().getView(0, null, wall), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> older.synchronizedWithServer && older.errorSync);
    }
}
