/*
 * Walks from the Home drawer to About and from there to the terms, then from the registration
 * dialog's neutral button to the terms again. It checks the title and texts of each screen.
 * Robolectric records started activities without opening them, so each next intent is taken with
 * getNextStartedActivity and built by hand.
 */
package com.evverex.hire.localguide;

import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.RegisterUser;
import com.evverex.hire.localguide.home.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutTest extends AppTestBase {

    @Test
    public void aboutAndTermsOpenFromTheDrawerAndTheRegisterDialog() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.aboutLayout).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals(about.getString(R.string.aboutTitle), about.getTitle().toString());
        String version = ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString();
        // The label has to be "Version " plus one token without spaces; the assertion message
        // carries the real text when it fails.
        assertTrue(version, version.matches("Version \\S+"));
        assertEquals(about.getString(R.string.supportEmail), ((TextView) about.findViewById(R.id.aboutSupportEmail)).getText().toString());

        about.findViewById(R.id.aboutTerms).performClick();
        TermsAndConditions terms = Robolectric.buildActivity(TermsAndConditions.class, shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals(terms.getString(R.string.eulaText), ((TextView) terms.findViewById(R.id.termsText)).getText().toString());

        // The callback is empty because the test only presses the dialog's neutral button and
        // never submits.
        RegisterUser.registerUser(home, (email, password) -> { });
        // Runs the main thread's pending tasks so the dialog is showing before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog register = (AlertDialog) ShadowDialog.getLatestDialog();
        register.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Only the class name of the started activity is compared, not its extras.
        assertEquals(TermsAndConditions.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
