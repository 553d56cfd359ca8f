/*
 * Robolectric tests of signing in from the home screen's drawer, covering: an existing account, a
 * new account made through CreateProfile, a referral link that started the app, bad input, a
 * stored login restored after a restart, cancelled social logins, and LoginManager called
 * directly. The static helpers start the app as a launcher tap does, pick an item from the
 * drawer's login popup, fill and submit the sign-in dialog, and read the drawer's name label;
 * HomeDrawerTest reuses startApp and drawerName. The same checks recur across tests. The drawer
 * name changes only after a successful login, no password is left in SharePreferencesManager, and
 * a logout or failed login leaves the login type NONE with no stored dataLogin.
 */
package com.evverex.hire.localguide.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.CreateProfile;
import com.evverex.hire.localguide.ProfileTest;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.StartingSplash;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /** Starts the app from the launcher, as a tap on its icon does. */
    static Home startApp() {
        return startAppController().get();
    }

    /**
     * Builds StartingSplash, then builds Home from the Intent the splash started and runs setup.
     * Returning the controller lets tests pause, stop and destroy Home to end it as a closing
     * process would.
     */
    static ActivityController<Home> startAppController() {
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class).setup().get();
        return Robolectric.buildActivity(Home.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Opens the drawer's login popup and picks an item (0 Facebook, 1 Google, 2 existing, 3 new). */
    static void pickLoginItem(Home home, int item) {
        // Clicks the login button and takes the newest dialog as the popup; it must be the support
        // library AlertDialog, or the cast fails.
        home.findViewById(R.id.loginCustom).performClick();
        android.support.v7.app.AlertDialog popup = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the row through the ListView with position and id both set to the item index,
        // since no row view is passed.
        popup.getListView().performItemClick(null, item, item);
        waitFor(() -> true);
    }

    /** "Existing account": fills the sign-in dialog and presses sign in; returns the dialog. */
    static android.support.v7.app.AlertDialog signIn(Home home, String email, String password) {
        // Item 2 of the popup opens the sign-in dialog, which the next line takes as the latest
        // dialog.
        pickLoginItem(home, 2);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // Returning the dialog lets callers check, after the click, whether it stayed open and
        // which field errors it shows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return dialog;
    }

    static String drawerName(Home home) {
        return ((TextView) home.findViewById(R.id.profileNameLeftDrawer)).getText().toString();
    }

    @Test
    public void existingAccountSignsInAndDrawerShowsNickname() {
        // The account is registered on the server before the app starts, so only the sign-in
        // dialog creates the session.
        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Marta");
        Home home = startApp();
        signIn(home, email, "secret12");
        waitFor(() -> "Marta".equals(drawerName(home)));
        // After login, the central data block is visible, the type label shows the email in
        // parentheses, the stored login type is CUSTOM and no password is stored.
        assertEquals(View.VISIBLE, home.findViewById(R.id.centralDataBlock).getVisibility());
        assertEquals("(" + email + ")", ((TextView) home.findViewById(R.id.profileTypeLeftDrawer)).getText().toString());
        assertEquals(LoginManager.CUSTOM, SharePreferencesManager.getMe().getGenericInt("loginType"));
        assertNull(SharePreferencesManager.getMe().getGenericString("password"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newAccountRegistersThroughCreateProfileWithItsPictureAndSignsIn() throws Exception {
        String email = newEmail();
        Home home = startApp();
        // Item 3 starts CreateProfile with registering set to true rather than showing a dialog.
        pickLoginItem(home, 3);
        Intent request = shadowOf(home).getNextStartedActivity();
        assertTrue(request.getBooleanExtra("registering", false));
        // The profile screen is built from the request Intent, so it sees registering set to true.
        CreateProfile profile = Robolectric.buildActivity(CreateProfile.class, request).setup().get();
        ((EditText) profile.findViewById(R.id.profileEmailInsert)).setText(email);
        ((EditText) profile.findViewById(R.id.profilePassword)).setText("secret12");
        ((EditText) profile.findViewById(R.id.profileConfirmPassword)).setText("secret12");
        ((EditText) profile.findViewById(R.id.publicNick)).setText("Newbie");
        ((EditText) profile.findViewById(R.id.tourDescription)).setText("I love old towns");
        profile.findViewById(R.id.flag1).performClick();
        ProfileTest.pickPicture(profile);
        profile.findViewById(R.id.saveProfile).performClick();
        // Waiting for isFinishing makes sure the save has ended and set a result before that
        // result is handed back.
        waitFor(profile::isFinishing);

        // The profile's result code and Intent are delivered to Home as a returning activity's
        // would be; the drawer name updates only after this.
        shadowOf(home).receiveResult(request, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitFor(() -> "Newbie".equals(drawerName(home)));
        assertEquals(email, LoginManager.getInstance().getEmail());
        // the account exists on the server: a fresh login with its password works
        assertEquals(0, Rapi.login("internal", "secret12", email).path("errorCode").asInt(-1));
        // with the picture picked while registering
        assertTrue(Rapi.getUserInfo(LoginManager.getInstance().getUserId(), null).path("picture").asText()
                .startsWith(home.getString(R.string.serverUrl) + "/downloads/"));
        // Both the temporary picture key and the password are cleared once registration completes.
        assertNull(SharePreferencesManager.getMe().getGenericString("registrationDataUserPicture"));
        assertNull(SharePreferencesManager.getMe().getGenericString("password"));
    }

    @Test
    public void aReferralLinkThatStartedTheAppIsBoundOnceSignedIn() throws Exception {
        // The inviter exists only to produce a referral code. It is then logged out and the
        // singletons are reset, so the invited user starts from nothing in memory.
        registerAndLogin(newEmail(), "secret12", "Inviter");
        String code = Rapi.generateMyKey().asText();
        LoginManager.getInstance().logout(null);
        resetSingletonsAndStartServer();
        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Invited");

        // The share link is built from the app's serverUrl string and the inviter's code, and it
        // reaches the splash as an ACTION_VIEW Intent, as a tapped link would.
        Uri link = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.serverUrl) + "/share.php?code=" + code);
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        Home home = Robolectric.buildActivity(Home.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        signIn(home, email, "secret12");
        runStartedService(ChatUpdater.class);
        // The stored referral turning null marks the code as handled; ChatUpdater is run before
        // this wait.
        waitFor(() -> SharePreferencesManager.getMe().getGenericString("referral") == null);
        // A balance of 15 is the credit the invited account is expected to have once the code is
        // bound.
        assertEquals(15, Rapi.getCredits().path("credits").asInt());
    }

    @Test
    public void wrongPasswordAndBadEmailAreRefused() {
        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Paolo");
        Home home = startApp();

        // An empty string and a malformed address must both leave the dialog open with the same
        // email error.
        for (String bad : new String[] {"", "not-an-email"}) {
            android.support.v7.app.AlertDialog dialog = signIn(home, bad, "secret12");
            assertTrue(dialog.isShowing());
            assertEquals("Email is not valid", ((EditText) dialog.findViewById(R.id.email)).getError().toString());
            // shown as plain text, the password still gets a text keyboard
            dialog.findViewById(R.id.showPassword).performClick();
            EditorInfo keyboard = new EditorInfo();
            dialog.findViewById(R.id.password).onCreateInputConnection(keyboard);
            // TYPE_MASK_CLASS keeps only the input class bits, so variation flags such as the
            // password ones are ignored and only TYPE_CLASS_TEXT is asserted.
            assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
            // Dismissed so that the next round and the signIn below each find a new latest dialog.
            dialog.dismiss();
        }

        signIn(home, email, "wrongpass");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password ends with the OFFLINE error message, and the login state is left empty:
        // not logged in, type NONE and no dataLogin.
        assertEquals("Error on the login process (OFFLINE)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(LoginManager.getInstance().isLogged());
        assertEquals(LoginManager.NONE, LoginManager.getInstance().getLoginType());
        assertNull(SharePreferencesManager.getMe().getGenericString("dataLogin"));
    }

    @Test
    public void nextStartRestoresLoginAndSignOutClearsItUntilTheNextSignIn() throws Exception {
        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Ilaria");
        ActivityController<Home> first = startAppController();
        Home home = first.get();
        signIn(home, email, "secret12");
        waitFor(() -> "Ilaria".equals(drawerName(home)));

        // a new process: nothing in memory, the stored login is used
        first.pause().stop().destroy();
        resetSingletonsAndStartServer();
        ActivityController<Home> second = startAppController();
        Home restored = second.get();
        // The name comes back without the sign-in dialog being used, so it is restored from what
        // the first session stored.
        waitFor(() -> "Ilaria".equals(drawerName(restored)));

        // Logout finishes Home at once, and the state is checked after the activity is destroyed.
        restored.findViewById(R.id.profileLogout).performClick();
        assertTrue(restored.isFinishing());
        second.pause().stop().destroy();
        assertFalse(LoginManager.getInstance().isLogged());
        assertNull(SharePreferencesManager.getMe().getGenericString("dataLogin"));
        assertEquals(LoginManager.NONE, LoginManager.getInstance().getLoginType());

        // the same process opens the app again and signs in: the map gets its markers again
        Home again = startApp();
        // With no stored login, the central login block is shown again on the next start.
        assertEquals(View.VISIBLE, again.findViewById(R.id.centralLoginBlock).getVisibility());
        signIn(again, email, "secret12");
        waitFor(() -> "Ilaria".equals(drawerName(again)));
        runStartedService(PoiProducerService.class);
        waitFor(() -> HomeTest.poiMarkers(again) > 0);
    }

    @Test
    public void facebookAndGoogleAreCancelledAndTheAppStaysUsable() {
        Home home = startApp();
        // The first social button is only clicked, with nothing checked for it. The second must
        // start an Intent aimed at the Google Play services package.
        home.findViewById(R.id.loginFacebook).performClick();
        home.findViewById(R.id.loginGoogle).performClick();
        Intent google = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.gms", google.getPackage());
        // A cancelled result with no data is delivered, and the user stays signed out with the
        // login block visible.
        shadowOf(home).receiveResult(google, android.app.Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertFalse(LoginManager.getInstance().isLogged());
        assertEquals(View.VISIBLE, home.findViewById(R.id.centralLoginBlock).getVisibility());

        // A plain sign-in afterwards shows that the cancelled attempts left the sign-in dialog
        // working.
        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Gianni");
        signIn(home, email, "secret12");
        waitFor(() -> "Gianni".equals(drawerName(home)));
    }

    @Test
    public void loginManagerStatesAndErrorPaths() throws Exception {
        LoginManager lm = LoginManager.getInstance();
        // no login type: nothing to authenticate, requests go out anonymously
        assertEquals(LoginManager.OFFLINE, lm.login());
        assertEquals("", lm.putAccessToken(new org.json.JSONObject()).getJSONObject("auth").getString("access_token"));

        String email = newEmail();
        Rapi.registerUser(email, "secret12", "Rule");
        lm.setAccessTokenAndLoginType(LoginManager.CUSTOM, email, "wrongpass");
        // A wrong password makes login() return 6, and after that putAccessToken returns null
        // instead of a JSON object.
        assertEquals(6, lm.login());
        assertFalse(lm.isLogged());
        assertNull(lm.putAccessToken(new org.json.JSONObject()));

        lm.setAccessTokenAndLoginType(LoginManager.CUSTOM, email, "secret12");
        // With the right password, login() returns 0, the nickname is loaded, and putAccessToken
        // writes the current access token under auth.access_token.
        assertEquals(0, lm.login());
        assertTrue(lm.isLogged());
        assertEquals("Rule", lm.getNickName());
        assertEquals(lm.getAccessToken(), lm.putAccessToken(new org.json.JSONObject()).getJSONObject("auth").getString("access_token"));

        // a new process signs in from the stored reply, without asking the server again
        resetSingletonsAndStartServer();
        // The wrong password is given here, yet login() returns 0 and the email matches, so the
        // result comes from the stored reply.
        LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, "wrongpass");
        assertEquals(0, LoginManager.getInstance().login());
        assertEquals(email, LoginManager.getInstance().getEmail());

        // logout(null) clears the session, the login type and dataLogin; login() then returns
        // OFFLINE, as it does in the untouched state.
        LoginManager.getInstance().logout(null);
        assertFalse(LoginManager.getInstance().isLogged());
        assertEquals(LoginManager.NONE, LoginManager.getInstance().getLoginType());
        assertNull(SharePreferencesManager.getMe().getGenericString("dataLogin"));
        assertEquals(LoginManager.OFFLINE, LoginManager.getInstance().login());
    }
}
