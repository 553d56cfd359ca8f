/*
 * A Robolectric test of a place's options dialog: each option starts the expected activity or
 * intent, the contact rows open email and dial actions, and the favourite entry switches between
 * add and remove on the server. openOptions clicks the options menu item and returns the latest
 * dialog, and choosing some options closes it, so the test reopens it before the next step.
 * favouritePlaces reads the signed-in user's favourite places from the server through Jackson path
 * calls, which yield a missing node of size 0 instead of null when the field is absent.
 */
package com.evverex.hire.localguide.privatePoi;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.DriveToInterstitial;
import com.evverex.hire.localguide.Favorites;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.Ratings;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.fetchPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.openPoi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PoiOptionsTest extends AppTestBase {

    private static Dialog openOptions(PrivatePoi activity) {
        // The options dialog is opened by the menu item with id 1.
        shadowOf(activity).clickMenuItem(1);
        return ShadowDialog.getLatestDialog();
    }

    private static JsonNode favouritePlaces(String me) {
        return Rapi.getUserInfo(me, null).path("favourites").path("categories");
    }

    @Test
    public void optionsNavigateRateReportContactAndToggleTheFavourite() throws Exception {
        String me = registerAndLogin(newEmail(), "secret12", "Ann");
        PrivatePoi activity = openPoi(fetchPoi("celio-trattoria"));

        Dialog options = openOptions(activity);
        // Choosing navigation starts the interstitial with a navigation URI built from the place's
        // coordinates and closes the options dialog.
        options.findViewById(R.id.driveWalk).performClick();
        Intent drive = shadowOf(activity).getNextStartedActivity();
        assertEquals(DriveToInterstitial.class.getName(), drive.getComponent().getClassName());
        assertEquals("google.navigation:q=41.8879,12.4952", drive.getStringExtra("uri"));
        assertFalse(options.isShowing());

        openOptions(activity).findViewById(R.id.rateReview).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Ratings.class.getName(), rate.getComponent().getClassName());
        assertEquals("celio-trattoria", rate.getStringExtra("idCategory"));

        options = openOptions(activity);
        options.findViewById(R.id.reportCategory).performClick();
        // The report goes through a chooser, so the send intent is unwrapped from its EXTRA_INTENT
        // extra.
        Intent report = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.supportEmail)}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject ends with the place id, which ties the report to this place.
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("celio-trattoria"));

        // contact rows from the venue: email, then phone
        LinearLayout contacts = options.findViewById(R.id.additionalItem);
        // The dialog opened for the report is still used here; its contact rows come from the
        // venue data, and the second row dials the phone number.
        assertEquals(2, contacts.getChildCount());
        contacts.getChildAt(1).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 06 000 0000", dial.getData().toString());

        Dialog add = openOptions(activity);
        // The dialog closes once the favourite call has finished, so the toast and server list are
        // read after that.
        add.findViewById(R.id.favoritesCategory).performClick();
        waitFor(() -> !add.isShowing());
        assertEquals(activity.getString(R.string.addedToFavorites), ShadowToast.getTextOfLatestToast());
        assertEquals("celio-trattoria", favouritePlaces(me).get(0).get("id").asText());
        Favorites favorites = Robolectric.buildActivity(Favorites.class).setup().get();
        ViewPager pager = favorites.findViewById(R.id.container);
        waitFor(() -> pager.getAdapter() != null);
        // The Favorites screen's second page title is the venues label formatted with a count of
        // 1.
        assertEquals(favorites.getString(R.string.venues, 1), pager.getAdapter().getPageTitle(1).toString());

        Dialog remove = openOptions(activity);
        // Once the place is a favourite, the reopened dialog labels the same entry as a removal.
        assertEquals(activity.getString(R.string.RemoveFromFavourites), ((TextView) remove.findViewById(R.id.favoritesCategoryLabel)).getText().toString());
        remove.findViewById(R.id.favoritesCategory).performClick();
        waitFor(() -> !remove.isShowing());
        assertEquals(activity.getString(R.string.removedFromFavourites), ShadowToast.getTextOfLatestToast());
        // After removal the list is empty; the path lookups keep this at 0 even if the field is
        // gone.
        assertEquals(0, favouritePlaces(me).size());
    }
}
