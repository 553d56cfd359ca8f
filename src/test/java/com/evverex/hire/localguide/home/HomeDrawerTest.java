/*
 * Robolectric tests of the home screen's side drawer. Each test writes accounts and server data
 * through Rapi, calls resetSingletonsAndStartServer, launches Home through LoginTest.startApp,
 * then clicks drawer views and checks counters, dialogs and the Intents each click starts. The
 * helpers text, opened and pickFriendsItem do three jobs: read a TextView, click an item and
 * assert the screen it starts, or click the friends row and pick an entry from its list dialog.
 * The order matters: all server writes come before the reset and the app start, so the drawer is
 * built from a fresh launch.
 */
package com.evverex.hire.localguide.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evverex.hire.localguide.About;
import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.Chat;
import com.evverex.hire.localguide.CreateProfile;
import com.evverex.hire.localguide.Favorites;
import com.evverex.hire.localguide.Inbox;
import com.evverex.hire.localguide.MyProviders;
import com.evverex.hire.localguide.MyReferrals;
import com.evverex.hire.localguide.MyServices;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.rapi.Rapi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeDrawerTest extends AppTestBase {

    /**
     * Returns the current text of the view with this id; it throws ClassCastException if that view
     * is not a TextView.
     */
    static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The screen a drawer item opens, started as Android would start it. */
    static Intent opened(Home home, int item, Class<?> screen) {
        // Clicks the item and takes the next Intent from Robolectric's queue of started
        // activities. If the click started nothing, intent is null, and the next line throws
        // NullPointerException instead of failing the assertion.
        home.findViewById(item).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCountersShowTheServersNumbers() throws Exception {
        // The first account's email is kept so the test can switch back to it after the second
        // account has acted.
        String myEmail = newEmail();
        String me = registerAndLogin(myEmail, "secret12", "Counter");
        String friend = switchAccount(newEmail(), "secret12", "Friend");
        // Posted after switching to the second account, so the first account's inbox gets one
        // message from another user; this is the expected Messages (1).
        Rapi.postMessageToInbox(me, "hello", null);
        switchAccount(myEmail, "secret12", "Counter");
        // One favourite user entry, the friend, which the drawer later shows as Your favourites
        // (1).
        JSONObject favourites = new JSONObject().put("users", new JSONArray().put(new JSONObject().put("id", friend).put("date", 1)));
        assertNotNull(Rapi.setUserInfo(me, new JSONObject().put("favourites", favourites)));
        // A schedule from today to two days ahead, attached below to the provider entry that the
        // drawer is expected to count as Your visits (1).
        JSONObject schedule = new JSONObject().put("recurring", "once").put("startDate", LocalDate.now().toString())
                .put("endDate", LocalDate.now().plusDays(2).toString());
        assertNotNull(Rapi.updateProviders("celio-trattoria", new JSONObject().put("categoryId", "celio-trattoria")
                .put("checkinType", 0).put("schedule", schedule)));
        // Called after every server write and before the app starts, so the drawer is built from a
        // fresh start.
        resetSingletonsAndStartServer();

        Home home = LoginTest.startApp();
        waitFor(() -> "Counter".equals(LoginTest.drawerName(home)));
        // ChatUpdater is run by hand here. The message and visits counters are waited for only
        // after it has run, and favourites is asserted once that wait ends.
        runStartedService(ChatUpdater.class);
        waitFor(() -> text(home, R.id.chats).equals("Messages (1)") && text(home, R.id.yourVisits).equals("Your visits (1)"));
        assertEquals("Your favourites (1)", text(home, R.id.favorites));

        // Each row pairs a clickable drawer view id with the Activity class its click must start.
        Object[][] items = {
                {R.id.aboutLayout, About.class}, {R.id.profileBackground, CreateProfile.class},
                {R.id.travelbotLayoutDrawer, Chat.class}, {R.id.promoteServicesLayout, MyServices.class},
                {R.id.chatLayout, Inbox.class}, {R.id.yourVisits, MyProviders.class}, {R.id.favorites, Favorites.class}};
        for (Object[] item : items) {
            // The cast is unchecked because the array holds plain Objects; every class listed is
            // an Activity subclass.
            @SuppressWarnings("unchecked")
            Class<android.app.Activity> screen = (Class<android.app.Activity>) item[1];
            Intent intent = opened(home, (Integer) item[0], screen);
            // Builds the started screen from the very Intent the drawer sent and runs setup. A
            // screen that finishes itself during creation fails, with its class name as the
            // message.
            assertTrue(screen.getName(), !Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void creditsRefillPromoCodeInviteAndFriends() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Inviter");
        // The inviter's referral key, later typed as a promo code by the second account.
        String inviterKey = Rapi.generateMyKey().asText();
        switchAccount(newEmail(), "secret12", "Buyer");
        // The buyer's starting balance: the refill must leave it unchanged, and the promo code
        // must raise it.
        int credits = Rapi.getCredits().path("credits").asInt();
        String myKey = Rapi.generateMyKey().asText();
        resetSingletonsAndStartServer();

        Home home = LoginTest.startApp();
        // The balance label must show the server's number as plain text, and the friends row must
        // contain the buyer's own key.
        waitFor(() -> text(home, R.id.balanceValue).equals("" + credits) && text(home, R.id.connectFriends).contains(myKey));

        // refill: the recharge page in the Browser, where nothing is paid
        home.findViewById(R.id.balanceValue).performClick();
        // Confirms the dialog shown by the balance click; the Browser start is looked up only
        // after this confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent browserIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(Browser.class.getName(), browserIntent.getComponent().getClassName());
        String url = browserIntent.getStringExtra("url");
        // The recharge URL carries the current access token. The balance is read again below to
        // show that opening the page changed nothing.
        assertTrue(url, url.contains("/recharge.php?provider=internal&access_token=" + LoginManager.getInstance().getAccessToken()));
        assertTrue(!Robolectric.buildActivity(Browser.class, browserIntent).setup().get().isFinishing());
        assertEquals(credits, Rapi.getCredits().path("credits").asInt());

        // promo code: bound on the server, both get credits
        pickFriendsItem(home, 0);
        AlertDialog promo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(promo).getView()).setText(inviterKey);
        // The inviter's key goes into the dialog's EditText. Success shows as the toast and as a
        // balance above the starting one.
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Friend added".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Rapi.getCredits().path("credits").asInt() > credits);

        // invite: shares the link with the key from referrals/generate
        pickFriendsItem(home, 1);
        // Sharing goes through a chooser Intent that wraps the share Intent in EXTRA_INTENT. The
        // shared text must end with the share link built from the buyer's own key.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share.php?code=" + myKey));

        // Item 2 opens the referrals screen.
        pickFriendsItem(home, 2);
        assertEquals(MyReferrals.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the friends row, then picks the list entry at this position in the dialog it shows;
     * positions 0, 1 and 2 are used for promo code, invite and referrals.
     */
    static void pickFriendsItem(Home home, int item) {
        home.findViewById(R.id.connectFriendsLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        waitFor(() -> true);
    }
}
