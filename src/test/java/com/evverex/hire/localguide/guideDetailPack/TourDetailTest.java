/*
 * Tests TourDetail, the screen of a guide's tour, whose ViewPager holds tabs such as schedule,
 * links, join, wall, products and articles. Helpers open it from a user id and provider detail
 * JSON, read the tab labels, page to a tab and return its visible fragment's view. Other helpers
 * replay the schedule page's finished-loading callback to capture its scripts and search a view
 * tree for an EditText. The long test has a guide set up a blog, billing, a product, a tour and a
 * wall post, then takes a second account through every tab. The shorter tests cover favourites and
 * blocking, messaging a blocked guide, a full tour, the tourist profile menu, and schedule and
 * link edge cases.
 */
package com.evverex.hire.localguide.guideDetailPack;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TourDetailTest extends AppTestBase {

    /**
     * The POI that the first test's tour, product and wall post are attached to.
     */
    static final String POI = "capitoline-museums";

    /** Opens the tour as the POI screen's provider row does. */
    static TourDetail openTourDetail(String guide, ObjectNode tour) {
        // The guide's user info is requested before the activity is built; the returned value is
        // not used here.
        UserManager.getUserInfo(guide);
        // providerDetail travels as JSON text, not as a node.
        Intent intent = new Intent().putExtra("user", guide).putExtra("providerDetail", tour.toString());
        return Robolectric.buildActivity(TourDetail.class, intent).setup().get();
    }

    static List<String> tabLabels(TourDetail detail) {
        TabLayout tabs = detail.findViewById(R.id.tabs);
        List<String> labels = new ArrayList<>();
        // Labels are collected in tab order, so an index in this list is the ViewPager page index
        // that showTab selects.
        for (int i = 0; i < tabs.getTabCount(); i++) labels.add(tabs.getTabAt(i).getText().toString());
        return labels;
    }

    /** Shows the tab with the label and returns its fragment's view. */
    static View showTab(TourDetail detail, int label, Class<? extends Fragment> type) {
        int index = tabLabels(detail).indexOf(detail.getString(label));
        assertTrue(detail.getString(label) + " tab", index >= 0);
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(index, false);
        shadowOf(getMainLooper()).idle();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // Fragments of the same class can exist for other pages, and getUserVisibleHint picks
            // the one on screen; the search fails with an AssertionError when none matches.
            if (type.isInstance(f) && f.getView() != null && f.getUserVisibleHint()) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The scripts the schedule's WebViewClient runs once the page has loaded. */
    static List<String> scheduleScripts(WebView shown) {
        final List<String> calls = new ArrayList<>();
        // A WebView subclass whose loadUrl only records the URL, so the scripts the client would
        // run become a list instead of being executed.
        WebView recorder = new WebView(shown.getContext()) {
            @Override
            public void loadUrl(String url) {
                calls.add(url);
            }
        };
        // Calls the page's own WebViewClient as if loading had finished, passing the recorder in
        // place of the real view and the last loaded URL as the finished one.
        shadowOf(shown).getWebViewClient().onPageFinished(recorder, shadowOf(shown).getLastLoadedUrl());
        return calls;
    }

    static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText in child order, or null when the tree
        // has none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void touristOpensTheTourReadsItsTabsJoinsPostsAndShares() throws Exception {
        String guideEmail = newEmail();
        String guide = registerAndLogin(guideEmail, "secret1", "Marco");
        // The guide's blog is a one-item RSS feed, uploaded so its download URL can be set as the
        // blog address.
        File feed = File.createTempFile("blog", ".xml");
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>Blog</title>"
                + "<item><title>Hidden courtyards</title><link>http://example.org/1</link><description>Walk</description></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        String feedUrl = MyApplication.getAppContext().getString(R.string.serverUrl) + "/downloads/" + Rapi.uploadPicture(feed).get("path").asText();
        // userType 2 and billing with cash and PayPal accepted set up the guide; the schedule
        // later shows cash enabled, and the payment link carries this PayPal email.
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(guide, new JSONObject().put("userType", 2).put("blog", feedUrl)
                .put("billing", new JSONObject().put("acceptCash", true).put("acceptPaypal", true).put("paypalEmail", "marco+tours@example.org"))));
        // One item service on the POI gives the guide a product, and the test later expects a
        // products tab.
        Rapi.servicesUpdate(new JSONArray().put(new JSONObject().put("provider", "item").put("sourceCategory", POI)
                .put("item", new JSONObject().put("id", "p1").put("title", "Audio guide").put("price", "5").put("currency", "EUR"))));
        // A tour from today to two days ahead, 09:00 to 11:00, with at most 5 attendees.
        ObjectNode tour = TourJobsTest.putTour(POI, "Capitol morning", 5, LocalDate.now(), LocalDate.now().plusDays(2), "09:00:00", "11:00:00");
        Rapi.postMessageOnTourWall(41.89, 12.48, POI, guide, "Welcome all");

        // From here on the test acts as the tourist, whose id is later looked up among the tour's
        // joiners.
        String tourist = switchAccount(newEmail(), "secret1", "Anna");
        TourJobsTest.browseMapAround(41.89, 12.48);
        // the POI's provider row opens the guide's tour
        ObjectNode poi = Rapi.detailCategory(POI, (retrofit2.Callback<JsonNode>) null);
        PrivatePoi poiScreen = Robolectric.buildActivity(PrivatePoi.class, new Intent().putExtra("categoryData", poi.toString())).setup().get();
        ListView providers = poiScreen.findViewById(R.id.providersListBottomBar);
        int[] row = {-1};
        // Provider rows load asynchronously; the condition scans every row for the guide's id and
        // keeps the last matching index.
        waitFor(() -> {
            for (int i = 0; providers.getAdapter() != null && i < providers.getAdapter().getCount(); i++) {
                if (guide.equals(((ObjectNode) providers.getAdapter().getItem(i)).path("id").asText())) row[0] = i;
            }
            return row[0] >= 0;
        });
        providers.performItemClick(null, row[0], 0);
        // The POI screen starts the tour for a result, so its intent comes from the for-result
        // queue.
        Intent open = shadowOf(poiScreen).getNextStartedActivityForResult().intent;
        assertEquals(TourDetail.class.getName(), open.getComponent().getClassName());
        TourDetail detail = Robolectric.buildActivity(TourDetail.class, open).setup().get();

        assertEquals("Marco", ((TextView) detail.findViewById(R.id.guideTitle)).getText().toString());
        // Six tabs are expected once the guide's extras have loaded, products and articles among
        // them.
        waitFor(() -> tabLabels(detail).size() == 6);
        assertTrue(tabLabels(detail).contains(detail.getString(R.string.products)));
        assertTrue(tabLabels(detail).contains(detail.getString(R.string.articles)));

        // schedule: tour.html filled with the tour's values
        View schedule = showTab(detail, R.string.schedule, ScheduleFragment.class);
        WebView page = schedule.findViewById(R.id.webview);
        assertEquals("file:///android_asset/tour/tour.html", shadowOf(page).getLastLoadedUrl());
        // Holds every javascript: URL the client issued, each checked below by its exact text.
        List<String> scripts = scheduleScripts(page);
        String euro = Library.getJsonFromRaw(R.raw.currencies).path("infos").path("EUR").path("name").asText();
        assertTrue(scripts.contains("javascript:setValue('tourTitle', 'Capitol morning')"));
        // The price reads 30 followed by the EUR name from the bundled currencies JSON, so the
        // expected text follows that file.
        assertTrue(scripts.contains("javascript:setValue('price', '30 " + euro + "')"));
        assertTrue(scripts.contains("javascript:setValue('maxAttendees', '5')"));
        assertTrue(scripts.contains("javascript:setValue('minAge', '10')"));
        // singleDay(false) matches a tour that spans three days.
        assertTrue(scripts.contains("javascript:singleDay(false)"));
        assertTrue(scripts.contains("javascript:showFlags(['en'])"));
        assertTrue(scripts.contains("javascript:setEnabled('cash', true)"));
        schedule.findViewById(R.id.guideSendMessage).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the guide as senderId.
        assertEquals(guide, chat.getStringExtra("senderId"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "click://paypal");
        Uri pay = Uri.parse(shadowOf(detail).getNextStartedActivity().getStringExtra("url"));
        assertEquals("marco+tours@example.org", pay.getQueryParameter("email"));
        assertEquals(detail.getString(R.string.app_name), pay.getQueryParameter("service"));

        // links open the linked POI
        ListView links = showTab(detail, R.string.Links, LinksFragment.class).findViewById(R.id.listview);
        // The tour has one link, and clicking it opens PrivatePoi with the linked POI's data.
        assertEquals(1, links.getAdapter().getCount());
        links.performItemClick(null, 0, 0);
        Intent linked = shadowOf(detail).getNextStartedActivity();
        assertEquals(PrivatePoi.class.getName(), linked.getComponent().getClassName());
        assertTrue(linked.getStringExtra("categoryData").contains("palatine-hill"));

        // join and leave
        Button join = showTab(detail, R.string.Join, JoinFragment.class).findViewById(R.id.guideSendMessage);
        // Each press toggles membership. Once the server call completes, the button text flips
        // between leaveEvent and JoinThisEvent, and the tourist is added to or removed from
        // providers_0 under joinId.
        join.performClick();
        waitFor(() -> join.getText().toString().equals(detail.getString(R.string.leaveEvent)));
        String joinId = tour.get("joinId").asText();
        assertTrue(Rapi.providersForCategory(joinId).path("providers_0").has(tourist));
        join.performClick();
        waitFor(() -> join.getText().toString().equals(detail.getString(R.string.JoinThisEvent)));
        assertFalse(Rapi.providersForCategory(joinId).path("providers_0").has(tourist));
        join.performClick();
        waitFor(() -> join.getText().toString().equals(detail.getString(R.string.leaveEvent)));
        // After rejoining, the tourist's entry records the POI as its categoryId.
        assertEquals(POI, Rapi.providersForCategory(joinId).path("providers_0").path(tourist).path("categoryId").asText());

        // the wall: read and post
        View wall = showTab(detail, R.string.Wall, GroupChatFragment.class);
        ListView messages = wall.findViewById(R.id.chat);
        // The single message is the one the guide posted before the accounts were switched.
        assertEquals(1, messages.getAdapter().getCount());
        wall.findViewById(R.id.guideSendMessage).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The dialog's input is reached by walking its decor view rather than by id.
        findEditText(ask.getWindow().getDecorView()).setText("See you there");
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ((ListView) wall.findViewById(R.id.chat)).getAdapter().getCount() == 2);
        // The server then holds two messages for this POI and guide: the original and the new one.
        assertEquals(2, Rapi.getTourWall(41.89, 12.48, POI, guide).size());

        // share
        shadowOf(detail).clickMenuItem(Menu.FIRST + 1);
        // Menu.FIRST + 1 is share. The started intent wraps the send intent, whose text is the
        // base server URL, /share/, the POI and the guide id.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(detail.getString(R.string.baseServerUrl) + "/share/" + POI + "/" + guide, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void userOptionsToggleFavouriteAndBlockTheGuide() throws Exception {
        String tourist = registerAndLogin(newEmail(), "secret1", "Luca");
        ObjectNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide").deepCopy();
        TourDetail detail = openTourDetail("sampleguide", tour);

        // Menu.FIRST opens the user options dialog. Its favourites row adds the guide, which is
        // confirmed by a toast and by the first entry of the login's favourite users.
        shadowOf(detail).clickMenuItem(Menu.FIRST);
        ShadowDialog.getLatestDialog().findViewById(R.id.favoritesCategory).performClick();
        waitFor(() -> detail.getString(R.string.addedToFavorites).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sampleguide", LoginManager.getInstance().getInfoLogin().path("favourites").path("users").path(0).path("id").asText());

        shadowOf(detail).clickMenuItem(Menu.FIRST);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(detail.getString(R.string.RemoveFromFavourites), ((TextView) options.findViewById(R.id.favoritesCategoryLabel)).getText().toString());
        options.findViewById(R.id.favoritesCategory).performClick();
        waitFor(() -> detail.getString(R.string.removedFromFavourites).equals(ShadowToast.getTextOfLatestToast()));
        // The removal is checked on the server's copy, where the favourite users list is now
        // empty.
        assertTrue(Rapi.getUserInfo(tourist, null).path("favourites").path("users").size() == 0);

        shadowOf(detail).clickMenuItem(Menu.FIRST);
        ShadowDialog.getLatestDialog().findViewById(R.id.reportCategory).performClick();
        // Reporting asks for confirmation, and accepting it blocks the guide, which the server
        // stores as 1 under userList.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> detail.getString(R.string.userBlocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Rapi.getUserInfo(tourist, null).path("userList").path("sampleguide").asInt());
    }

    @Test
    public void aBlockedGuideCannotBeMessaged() throws Exception {
        String tourist = registerAndLogin(newEmail(), "secret1", "Sara");
        // The tourist's userList marks the guide with 1 before the screen opens, the same value
        // the blocking flow above stores.
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(tourist, new JSONObject().put("userList", new JSONObject().put("sampleguide", 1))));
        ObjectNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide").deepCopy();
        TourDetail detail = openTourDetail("sampleguide", tour);
        waitFor(() -> tabLabels(detail).contains(detail.getString(R.string.Links)));

        showTab(detail, R.string.schedule, ScheduleFragment.class).findViewById(R.id.guideSendMessage).performClick();
        // On the schedule tab, messaging a blocked guide only shows the userBlocked toast.
        assertEquals(detail.getString(R.string.userBlocked), ShadowToast.getTextOfLatestToast());
        showTab(detail, R.string.Links, LinksFragment.class).findViewById(R.id.guideSendMessage).performClick();
        // On the links tab, the message button starts no activity for a blocked guide.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void joiningAFullTourIsRefused() throws Exception {
        String guideEmail = newEmail();
        String guide = registerAndLogin(guideEmail, "secret1", "Piero");
        LoginManager.getInstance().setInfoLogin(Rapi.setUserInfo(guide, new JSONObject().put("userType", 2)));
        // A tour for today only with a single place.
        ObjectNode tour = TourJobsTest.putTour("san-clemente", "Underground church", 1, LocalDate.now(), LocalDate.now(), "08:00:00", "09:00:00");
        String joinId = tour.get("joinId").asText();
        // the one place is taken
        String first = switchAccount(newEmail(), "secret1", "First");
        ObjectNode joined = tour.deepCopy().put("checkinType", 2).put("categoryId", "san-clemente").put("providerId", guide).put("id", joinId);
        // The first account's check-in is written directly under joinId with checkinType 2, taking
        // the single place.
        Rapi.updateProviders(joinId, new JSONObject(joined.toString()));

        String second = switchAccount(newEmail(), "secret1", "Second");
        TourJobsTest.browseMapAround(41.89, 12.49);
        TourDetail detail = openTourDetail(guide, tour);
        waitFor(() -> tabLabels(detail).contains(detail.getString(R.string.Join)));
        View joinTab = showTab(detail, R.string.Join, JoinFragment.class);
        // The join list shows that one attendee before the second account tries to join.
        waitFor(() -> ((ListView) joinTab.findViewById(R.id.listview)).getAdapter().getCount() == 1);
        joinTab.findViewById(R.id.guideSendMessage).performClick();
        // The join is refused with youCantJoin, and the server list still holds the first account
        // but not the second.
        assertEquals(detail.getString(R.string.youCantJoin), ShadowToast.getTextOfLatestToast());
        assertFalse(Rapi.providersForCategory(joinId).path("providers_0").has(second));
        assertTrue(Rapi.providersForCategory(joinId).path("providers_0").has(first));
    }

    @Test
    public void aTouristProfileOffersNoShare() throws Exception {
        registerAndLogin(newEmail(), "secret1", "Gino");
        UserManager.getUserInfo("sampleguide");
        // tourist set to true with an empty providerDetail opens the guide as a profile rather
        // than a tour.
        Intent intent = new Intent().putExtra("tourist", true).putExtra("user", "sampleguide").putExtra("providerDetail", "{}");
        TourDetail detail = Robolectric.buildActivity(TourDetail.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(Menu.FIRST) != null);
        // The options item stays on the menu, but the share item, Menu.FIRST + 1, is absent.
        assertNull(menu.findItem(Menu.FIRST + 1));
    }

    @Test
    public void aTourWithoutDailyTimesOrTranslationsShowsItsSchedule() throws Exception {
        registerAndLogin(newEmail(), "secret1", "Rita");
        ObjectNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide").deepCopy();
        // Empty translations and an empty dailyTime array are the edge cases: the schedule must
        // render an empty flag list and an empty start hour.
        tour.putObject("translations");
        tour.with("schedule").putArray("dailyTime");
        TourDetail detail = openTourDetail("sampleguide", tour);
        WebView page = showTab(detail, R.string.schedule, ScheduleFragment.class).findViewById(R.id.webview);
        List<String> scripts = scheduleScripts(page);
        assertTrue(scripts.contains("javascript:showFlags([])"));
        assertTrue(scripts.contains("javascript:setValue('startHour', '')"));
    }

    @Test
    public void aLinkWithoutDescriptionShowsNoneWhenScrolledTo() throws Exception {
        registerAndLogin(newEmail(), "secret1", "Dario");
        ObjectNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide").deepCopy();
        com.fasterxml.jackson.databind.node.ArrayNode links = tour.putArray("links");
        // Twenty links, of which only the last, index 19, has an empty description, so it lies
        // past the first screenful of rows.
        for (int i = 0; i < 20; i++) {
            links.addObject().put("id", "link" + i).putObject("translations").putObject("en")
                    .put("title", "Place " + i).put("description", i < 19 ? "About place " + i : "");
        }
        TourDetail detail = openTourDetail("sampleguide", tour);
        waitFor(() -> tabLabels(detail).contains(detail.getString(R.string.Links)));
        ListView list = showTab(detail, R.string.Links, LinksFragment.class).findViewById(R.id.listview);
        // Scrolls 40 pixels at a time and idles so the list lays out new rows, until row 19 is
        // visible; the last child is then that row.
        while (list.getLastVisiblePosition() < 19) {
            list.scrollListBy(40);
            shadowOf(getMainLooper()).idle();
        }
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Place 19", ((TextView) last.findViewById(R.id.searchResultName)).getText().toString());
        // The row reached by scrolling must show an empty description.
        assertEquals("", ((TextView) last.findViewById(R.id.searchResultDescription)).getText().toString());
    }
}
