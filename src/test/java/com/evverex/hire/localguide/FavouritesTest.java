/*
 * Tests the Favorites screen and the favourite rows of the guide and POI sheets against the test
 * server. Each test registers accounts and writes a favourites object to the user's record with
 * Rapi.setUserInfo, then hands the reply to LoginManager.setInfoLogin so the app starts with it.
 * It acts through the UI and then reads the stored favourites back from the server to check their
 * content and order. Helpers find a tab's list by its fragment's "section_number" argument, render
 * adapter rows, pick an item in a row's choice dialog, and send raw touch events.
 */
package com.evverex.hire.localguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.moreSnackBar.GuideMoreSnackbar;
import com.evverex.hire.localguide.moreSnackBar.PoiMoreSnackbar;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavouritesTest extends AppTestBase {

    /** The list of one tab (0 people, 1 venues). */
    static ListView tabList(Favorites favorites, int section) {
        // Fragments without a view yet are skipped, so null means the tab has not been built;
        // callers poll on that with waitFor.
        for (Fragment f : favorites.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("section_number", -1) == section && f.getView() != null)
                return f.getView().findViewById(R.id.sectionList);
        }
        return null;
    }

    static String tabTitle(Favorites favorites, int index) {
        return ((TabLayout) favorites.findViewById(R.id.tabs)).getTabAt(index).getText().toString();
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static void chooseOnRow(ListView list, int position, int item) {
        // The position is passed as both the position and the id of the clicked row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // In these tests item 0 of a row's dialog removes the favourite, and item 1 opens it: Chat
        // for a person, PrivatePoi for a venue.
        shadowOf(choice).clickOnItem(item);
    }

    @Test
    public void favouritesListPeopleAndVenuesOpenThemAndRemoveOne() throws Exception {
        String buddy = registerAndLogin(newEmail(), "secret12", "Buddy");
        Rapi.setUserInfo(buddy, new JSONObject().put("sharePhotoAndName", true));
        // The second registerAndLogin leaves Fan as the signed-in account whose favourites are
        // used.
        String me = registerAndLogin(newEmail(), "secret12", "Fan");
        JSONObject favourites = new JSONObject("{\"users\":[{\"id\":\"" + buddy + "\"}],"
                + "\"categories\":[{\"id\":\"roman-forum\"},{\"id\":\"palatine-hill\"}]}");
        // The setUserInfo reply goes to setInfoLogin, so the app's login data holds these
        // favourites before the screen opens.
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject().put("favourites", favourites)));

        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        waitFor(() -> tabList(favorites, 1) != null && tabList(favorites, 0) != null);
        // Tab titles carry counts: one user and two categories give buddies(1) and venues(2).
        assertEquals(favorites.getString(R.string.buddies, 1), tabTitle(favorites, 0));
        assertEquals(favorites.getString(R.string.venues, 2), tabTitle(favorites, 1));
        ListView people = tabList(favorites, 0);
        ListView venues = tabList(favorites, 1);
        assertEquals("Buddy", rowText(people, 0, R.id.profileNameRow));
        // The venue row shows the name the server gives for the id "roman-forum".
        assertEquals("Roman Forum", rowText(venues, 0, R.id.searchResultName));
        assertEquals(2, venues.getAdapter().getCount());

        chooseOnRow(people, 0, 1);
        Intent chat = shadowOf(favorites).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(buddy, chat.getStringExtra("senderId"));

        chooseOnRow(venues, 1, 1);
        Intent venue = shadowOf(favorites).getNextStartedActivity();
        assertEquals(PrivatePoi.class.getName(), venue.getComponent().getClassName());
        assertTrue(venue.getStringExtra("categoryData").contains("\"palatine-hill\""));

        chooseOnRow(venues, 0, 0);
        // After the first venue is removed, the title drops to venues(1) once the server has
        // answered; the user entry is left as it was.
        waitFor(() -> favorites.getString(R.string.venues, 1).equals(tabTitle(favorites, 1)));
        assertEquals(favorites.getString(R.string.removedFromFavourites), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tabList(favorites, 1).getAdapter().getCount());
        JsonNode stored = Rapi.getUserInfo(me, null).get("favourites");
        assertEquals(1, stored.get("categories").size());
        assertEquals("palatine-hill", stored.get("categories").get(0).get("id").asText());
        assertEquals(buddy, stored.get("users").get(0).get("id").asText());

        chooseOnRow(people, 0, 0);
        waitFor(() -> favorites.getString(R.string.buddies, 0).equals(tabTitle(favorites, 0)));
        // With no people left, noFavoritesLabel in the list's parent shows, and the stored
        // favourites lose the "users" key rather than keeping an empty array.
        assertEquals(View.VISIBLE, ((View) tabList(favorites, 0).getParent()).findViewById(R.id.noFavoritesLabel).getVisibility());
        assertFalse(Rapi.getUserInfo(me, null).get("favourites").has("users"));
    }

    /** Opens a sheet's favourite row and waits for its user/update to be answered. */
    static void toggle(Activity host, Dialog sheet) {
        sheet.findViewById(R.id.favoritesCategory).performClick();
        waitFor(() -> !sheet.isShowing());
    }

    @Test
    public void favouriteTogglesSendTheWholeFavouritesWithNewestFirstAndDropEmptyLists() throws Exception {
        String buddy = registerAndLogin(newEmail(), "secret12", "Other");
        String me = registerAndLogin(newEmail(), "secret12", "Collector");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject()
                .put("favourites", new JSONObject("{\"categories\":[{\"id\":\"palatine-hill\"}]}"))));
        // About only serves as a host activity for the sheets.
        About host = Robolectric.buildActivity(About.class).setup().get();

        GuideMoreSnackbar.showSnackbarPoiMoreGuide(host, buddy, "Other");
        // buddy is not yet a favourite, so the sheet's row adds him.
        toggle(host, ShadowDialog.getLatestDialog());
        assertEquals(host.getString(R.string.addedToFavorites), ShadowToast.getTextOfLatestToast());
        JsonNode stored = Rapi.getUserInfo(me, null).get("favourites");
        assertEquals(buddy, stored.get("users").get(0).get("id").asText());
        // Each added entry carries a positive date next to its id.
        assertTrue(stored.get("users").get(0).get("date").asLong() > 0);
        assertEquals("palatine-hill", stored.get("categories").get(0).get("id").asText());

        // The POI sheet is given the category detail from the server; the forum must land in front
        // of palatine-hill, newest first, while the user entry stays.
        ObjectNode forum = (ObjectNode) Rapi.detailCategory("roman-forum", null);
        PoiMoreSnackbar.showSnackbarPoiMore(host, forum, null);
        toggle(host, ShadowDialog.getLatestDialog());
        stored = Rapi.getUserInfo(me, null).get("favourites");
        assertEquals("roman-forum", stored.get("categories").get(0).get("id").asText());
        assertEquals("palatine-hill", stored.get("categories").get(1).get("id").asText());
        assertEquals(1, stored.get("users").size());

        // an open sheet offers removal of a favourite; an emptied list is left out
        GuideMoreSnackbar.showSnackbarPoiMoreGuide(host, buddy, "Other");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // With buddy already a favourite, the same row now offers removal.
        assertEquals(host.getString(R.string.RemoveFromFavourites),
                ((TextView) sheet.findViewById(R.id.favoritesCategoryLabel)).getText().toString());
        toggle(host, sheet);
        assertEquals(host.getString(R.string.removedFromFavourites), ShadowToast.getTextOfLatestToast());
        stored = Rapi.getUserInfo(me, null).get("favourites");
        // Removing the only user drops the "users" key, while both categories stay.
        assertFalse(stored.has("users"));
        assertEquals(2, stored.get("categories").size());
    }

    @Test
    public void aRefreshWhileTheListsLoadIsTakenAndOneBringingTheFirstPersonShowsThem() throws Exception {
        String buddy = registerAndLogin(newEmail(), "secret12", "Newcomer");
        Rapi.setUserInfo(buddy, new JSONObject().put("sharePhotoAndName", true));
        String me = registerAndLogin(newEmail(), "secret12", "Visitor");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject()
                .put("favourites", new JSONObject("{\"categories\":[{\"id\":\"roman-forum\"},{\"id\":\"palatine-hill\"}]}"))));
        // Only create() has run, so the refresh broadcast comes while the lists are still loading;
        // sendBroadcastSync delivers it at once on this thread.
        ActivityController<Favorites> controller = Robolectric.buildActivity(Favorites.class).create();
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("refreshFavourites"));
        Favorites favorites = controller.start().resume().visible().get();
        waitFor(() -> tabList(favorites, 1) != null && tabList(favorites, 0) != null);
        // With no favourite people yet, the people list is hidden.
        assertEquals(View.GONE, tabList(favorites, 0).getVisibility());

        // a person made a favourite meanwhile shows up with the next refresh
        GuideMoreSnackbar.showSnackbarPoiMoreGuide(favorites, buddy, "Newcomer");
        toggle(favorites, ShadowDialog.getLatestDialog());
        // Removing the first venue leads to the next refresh, which has to bring in the person
        // added just before.
        chooseOnRow(tabList(favorites, 1), 0, 0);
        waitFor(() -> favorites.getString(R.string.buddies, 1).equals(tabTitle(favorites, 0)));
        assertEquals(View.VISIBLE, tabList(favorites, 0).getVisibility());
        assertEquals("Newcomer", rowText(tabList(favorites, 0), 0, R.id.profileNameRow));
    }

    /** A finger tap: a disabled view takes none. */
    static void tap(View view) {
        // Both events share one down time, and the point (1,1) lies inside the view; metaState is
        // 0.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Idling runs the click that the view posts on ACTION_UP.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSecondTapWhileTheFavouriteIsSentAddsItOnce() throws Exception {
        String buddy = registerAndLogin(newEmail(), "secret12", "Twice");
        String me = registerAndLogin(newEmail(), "secret12", "Tapper");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(me, new JSONObject()
                .put("favourites", new JSONObject("{\"users\":[{\"id\":\"earlier\"}]}"))));
        About host = Robolectric.buildActivity(About.class).setup().get();
        GuideMoreSnackbar.showSnackbarPoiMoreGuide(host, buddy, "Twice");
        Dialog sheet = ShadowDialog.getLatestDialog();
        View row = sheet.findViewById(R.id.favoritesCategory);
        // Both taps come before the first update is answered; the second must not add buddy again.
        tap(row);
        tap(row);
        waitFor(() -> !sheet.isShowing());
        // The pause gives any second update time to reach the server before the count is checked.
        Thread.sleep(500);
        JsonNode users = Rapi.getUserInfo(me, null).get("favourites").get("users");
        // The list holds "earlier" plus buddy once, with buddy first as the newest.
        assertEquals(2, users.size());
        assertEquals(buddy, users.get(0).get("id").asText());
    }
}
