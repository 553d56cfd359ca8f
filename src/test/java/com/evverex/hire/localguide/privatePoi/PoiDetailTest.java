/*
 * Robolectric tests of the place detail screen, plus static helpers that the other place tests
 * import. fetchPoi fills local storage by running a category search around the default location
 * and returns one stored place as JSON. checkInOther makes another account with a profile and a
 * check-in, then signs out so the next login is a different user. openPoi starts the screen with
 * the place serialised in the intent. peopleList waits for the provider download and rowNames
 * reads the shown names, so on a fresh screen peopleList must come first. The tests check title,
 * type, icon, position, photos, people rows with language flags, the products tab, and the people
 * list after the saved state goes through a Parcel.
 */
package com.evverex.hire.localguide.privatePoi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.SearchCategoriesManager;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoiDetailTest extends AppTestBase {

    /**
     * Gives a date relative to today in the yyyy-MM-dd form of LocalDate.toString: day(0) is today
     * and day(2) is two days later.
     */
    public static String day(int fromToday) {
        return LocalDate.now().plusDays(fromToday).toString();
    }

    /** The places around the default map position, stored as PoiProducerService stores them. */
    public static ObjectNode fetchPoi(String id) {
        CategoryModel.downloadCategoryModels(false);
        // The search callback stores each place with its check-ins and tours, so getPoi below
        // finds the id only if this search returned that place.
        SearchCategoriesManager.searchCategory(StatusVariables.defaultLocation, 5, (detail, checkins, tours) -> {
            SqliteStorage.getInstance().insertPoi(detail);
            SqliteStorage.getInstance().insertPoiProviders(detail.get("id").asText(), checkins, tours);
        }, null, SearchCategoriesManager.SearchType.categories);
        return SqliteStorage.getInstance().getPoi(id).json;
    }

    /** Another user, with a profile in the given languages, checks in at a place and signs out. */
    public static String checkInOther(String nick, String poiId, String startDate, String endDate, JSONArray products, String... languages) throws Exception {
        // Each call registers a new account with a fresh email, so one test can add several
        // people.
        String id = registerAndLogin(newEmail(), "secret12", nick);
        // Products, when given, are stored as this user's services before the check-in, which is
        // what makes a place show a products tab.
        if (products != null) assertNotNull(Rapi.servicesUpdate(products));
        JSONObject profile = new JSONObject().put("languages", new JSONArray(languages))
                .put("sharePhotoAndName", true).put("everybodyCanConnectWithMe", true);
        assertNotNull(Rapi.setUserInfo(id, profile));
        // A one-off schedule from startDate to endDate, sent with checkinType 0 for the given
        // place id.
        JSONObject schedule = new JSONObject().put("recurring", "once").put("startDate", startDate).put("endDate", endDate);
        JSONObject data = new JSONObject().put("categoryId", poiId).put("checkinType", 0).put("schedule", schedule);
        assertNotNull(Rapi.updateProviders(poiId, data));
        // Without signing out, the next registerAndLogin would run under this user's session.
        signOut();
        return id;
    }

    /** Forgets the session so that the next registerAndLogin signs in anew. */
    public static void signOut() {
        LoginManager.getInstance().loginToken = null;
        SharePreferencesManager.getMe().setGenericString("dataLogin", null);
    }

    public static PrivatePoi openPoi(ObjectNode poi) throws Exception {
        // The place travels as a JSON string in the categoryData extra, and setup takes the
        // activity through create, start and resume.
        Intent intent = new Intent().putExtra("categoryData", Constants.objectMapper.writeValueAsString(poi));
        return Robolectric.buildActivity(PrivatePoi.class, intent).setup().get();
    }

    /** The people list of the info tab once the provider download has ended. */
    public static ListView peopleList(PrivatePoi activity) {
        // Both conditions must hold, the loading view gone and at least one row, so this helper
        // suits only places where somebody is listed.
        waitFor(() -> activity.findViewById(R.id.providersListBottomBarLoading).getVisibility() == View.GONE
                && ((ListView) activity.findViewById(R.id.providersListBottomBar)).getAdapter().getCount() > 0);
        return activity.findViewById(R.id.providersListBottomBar);
    }

    public static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no recycled view, and the name is read from
            // its profile name view.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.profileNameRow)).getText().toString());
        }
        return names;
    }

    @Test
    public void poiShowsItsDetailPhotosAndThePeopleCheckedInThere() throws Exception {
        // Bob checks in from today for two days with one product and two languages; Carl's stay
        // starts five days on and lists seven languages.
        JSONObject product = new JSONObject().put("id", "p1").put("title", "Forum walk").put("price", "10").put("currency", "EUR");
        JSONArray products = new JSONArray().put(new JSONObject().put("provider", "item").put("sourceCategory", "roman-forum").put("item", product));
        checkInOther("Bob now", "roman-forum", day(0), day(2), products, "it", "en");
        checkInOther("Carl later", "roman-forum", day(5), day(6), null, "pt", "ru", "ja", "ko", "nl", "sv", "de");
        // Ann signs in last, so she is the one viewing the place.
        registerAndLogin(newEmail(), "secret12", "Ann");
        ObjectNode poi = fetchPoi("roman-forum");
        PrivatePoi activity = openPoi(poi);

        assertEquals("Roman Forum", activity.getTitle().toString());
        assertEquals(CategoryModel.getCategoryLabel(poi.get("type").asText()), ((TextView) activity.findViewById(R.id.poiType)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.poiIcon)).getDrawable());
        assertTrue(((TextView) activity.findViewById(R.id.poiPosition)).getText().toString().startsWith("Rome - "));

        LinearLayout photos = activity.findViewById(R.id.images);
        // The fixture place has two photos; clicking the second starts the viewer at index 1 with
        // the full list of URLs.
        assertEquals(2, photos.getChildCount());
        photos.getChildAt(1).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("index", -1));
        assertEquals(poi.get("photos").get(1).get("url").asText(), ((List<?>) viewer.getSerializableExtra("urls")).get(1));

        ListView list = peopleList(activity);
        List<String> names = rowNames(list);
        // Three rows: Bob and Carl are at 1 and 2 in that order, and row 0 is not checked here.
        assertEquals(3, names.size());
        assertTrue(names.get(1).equals("Bob now") && names.get(2).equals("Carl later"));
        View bob = list.getAdapter().getView(1, null, list);
        // Bob has two languages, so two flags show and the third is hidden.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.flag1).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.flag2).getVisibility());
        assertEquals(View.GONE, bob.findViewById(R.id.flag3).getVisibility());
        assertNotNull(((ImageView) bob.findViewById(R.id.profilePictureRow)).getDrawable());
        TextView carlLabel = list.getAdapter().getView(2, null, list).findViewById(R.id.timeLabel);
        // Carl's stay begins in the future, so his row is labelled as scheduled.
        assertEquals(activity.getString(R.string.scheduled), carlLabel.getText().toString());
        // Bob's product adds the products tab
        TabLayout tabs = activity.findViewById(R.id.tabs);
        waitFor(() -> tabs.getVisibility() == View.VISIBLE);
        // The tab title is the products label formatted with a count of 1.
        assertEquals(activity.getString(R.string.productsNumber, 1), tabs.getTabAt(1).getText().toString());
        // the people came through user/info and are now stored
        assertNotNull(SqliteStorage.getInstance().getUserInfo(((ObjectNode) list.getAdapter().getItem(1)).get("id").asText()));
    }

    @Test
    public void aPoiRestoredFromItsParcelledStateShowsItsPeopleAgain() throws Exception {
        checkInOther("Bob now", "palatine-hill", day(0), day(2), null, "it");
        registerAndLogin(newEmail(), "secret12", "Ann");
        Intent intent = new Intent().putExtra("categoryData", Constants.objectMapper.writeValueAsString(fetchPoi("palatine-hill")));
        // The controller is kept, not just the activity, so its state can be saved afterwards.
        ActivityController<PrivatePoi> first = Robolectric.buildActivity(PrivatePoi.class, intent).setup();
        peopleList(first.get());
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // a killed process gets its saved state back through a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a parcel and reading it back forces each value in it through
        // serialisation; the data position is rewound to 0 before reading.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(PrivatePoi.class.getClassLoader());
        // The second screen gets the same intent plus the restored bundle, as a restarted process
        // would.
        PrivatePoi again = Robolectric.buildActivity(PrivatePoi.class, intent).setup(restored).get();
        assertTrue(rowNames(peopleList(again)).contains("Bob now"));
    }
}
