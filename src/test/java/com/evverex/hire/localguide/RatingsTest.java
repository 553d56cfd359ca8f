/*
 * Tests of the Ratings screen reached from a POI's rating count. One submits stars and a review
 * and checks the new average on the POI screen; the other checks that a review without stars is
 * refused. openRatings clicks the count once the POI screen has set its listener and builds
 * Ratings from the intent that click starts. own finds the screen's own rating widgets, since the
 * review rows reuse the same ids. star reads the drawable resource an ImageView was given, to tell
 * full stars from empty ones.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.privatePoi.PrivatePoi;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.fetchPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.openPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.signOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingsTest extends AppTestBase {

    /** Opens Ratings the way the POI screen does, from its rating count. */
    private static Ratings openRatings(PrivatePoi poi) {
        TextView count = poi.findViewById(R.id.poiRatingNumber);
        // The POI screen sets the count's click listener some time after setup, so the test waits
        // for it before clicking.
        waitFor(() -> shadowOf(count).getOnClickListener() != null);
        count.performClick();
        Intent intent = shadowOf(poi).getNextStartedActivity();
        return Robolectric.buildActivity(Ratings.class, intent).setup().get();
    }

    /** A view of the screen itself, not of the review rows, which reuse the same ids. */
    private static View own(Ratings ratings, int id) {
        // The list's parent is the column holding the screen's widgets; ListView children are
        // skipped and the first other child containing the id wins, or null if none does.
        ViewGroup column = (ViewGroup) ratings.findViewById(R.id.listViewRatings).getParent();
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (!(child instanceof ListView) && child.findViewById(id) != null) return child.findViewById(id);
        }
        return null;
    }

    private static int star(PrivatePoi poi, int id) {
        // getCreatedFromResId gives the resource id the star drawable was loaded from, e.g.
        // full_star or empty_star.
        return shadowOf(((ImageView) poi.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void starsAndReviewAreSentAndThePoiShowsTheNewAverage() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Bob");
        // Bob rates the place 5 directly through Rapi, so the POI already has one review when Ann
        // opens it.
        assertTrue(Rapi.sendRatingForCategory("capitoline-museums", 5, "Superb", "en"));
        signOut();
        // A second account is used, so Ann's rating is added beside Bob's.
        registerAndLogin(newEmail(), "secret12", "Ann");
        ObjectNode poi = fetchPoi("capitoline-museums");

        Ratings ratings = openRatings(openPoi(poi));
        assertEquals(ratings.getString(R.string.reviews, 1), ((TextView) ratings.findViewById(R.id.reviewsNumber)).getText().toString());
        // Clicking the second star gives a rating of 2.
        own(ratings, R.id.star2).performClick();
        ((EditText) own(ratings, R.id.review)).setText("Too crowded");
        own(ratings, R.id.send).performClick();
        waitFor(ratings::isFinishing);
        // RATING_ADDED is the result the POI screen receives when a rating was sent.
        assertEquals(Ratings.RATING_ADDED, shadowOf(ratings).getResultCode());

        // (5 + 2) / 2 shows as 3 stars out of 2 reviews
        PrivatePoi again = openPoi(poi);
        TextView count = again.findViewById(R.id.poiRatingNumber);
        // The count is reloaded from the server some time after the screen opens, so the test
        // waits until it shows the second review.
        waitFor(() -> count.getText().toString().contains("2"));
        // The average of 3.5 fills stars one to three and leaves the fourth empty.
        assertEquals(R.drawable.full_star, star(again, R.id.star3));
        assertEquals(R.drawable.empty_star, star(again, R.id.star4));
    }

    @Test
    public void aReviewWithoutStarsIsRefused() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Ann");
        Ratings ratings = openRatings(openPoi(fetchPoi("colosseo-metro")));
        ((EditText) own(ratings, R.id.review)).setText("No stars given");
        own(ratings, R.id.send).performClick();
        // Without stars, send shows the insertAReview toast and the screen stays open.
        assertEquals(ratings.getString(R.string.insertAReview), ShadowToast.getTextOfLatestToast());
        assertFalse(ratings.isFinishing());
        // The server still has no rating for the place, so nothing was sent.
        assertEquals(0, Rapi.getRatingForCategory("colosseo-metro").get("count").asInt());
    }
}
