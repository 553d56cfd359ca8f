/*
 * Exercises the Travelbot screen, which shows one label per service in a LinearLayout and one
 * TravelbotDataFragment list per service. The first test reaches it from a POI's people row. It
 * then checks the result count text, the first guide row, the visit link a row click starts and
 * the chat button. The second test checks that a page created after its service's results are
 * already in serviceData still fills its list. Both tests read the lists through resultsOf, so
 * they rely on each data fragment reporting its service name.
 */
package com.evverex.hire.localguide;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.privatePoi.PrivatePoi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.fetchPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.openPoi;
import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.peopleList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TravelbotTest extends AppTestBase {

    /**
     * Scans every fragment the activity currently holds and returns, cast to ListView, the root
     * view of the one whose service equals the given name. It returns null when no such fragment
     * exists yet, for example before the pager has created that page.
     */
    private static ListView resultsOf(Travelbot travelbot, String service) {
        for (Fragment f : travelbot.getSupportFragmentManager().getFragments()) {
            if (f instanceof TravelbotDataFragment && ((TravelbotDataFragment) f).getService().equals(service)) return (ListView) f.getView();
        }
        return null;
    }

    @Test
    public void theBotRowListsTheCrawlerResultsAndOpensOneThroughVisit() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Ann");
        PrivatePoi poi = openPoi(fetchPoi("arch-of-constantine"));
        ListView people = peopleList(poi);
        shadowOf(people).performItemClick(0);
        Intent intent = shadowOf(poi).getNextStartedActivity();
        assertEquals("travelbot", intent.getStringExtra("idTravelbot"));

        Travelbot travelbot = Robolectric.buildActivity(Travelbot.class, intent).setup().get();
        LinearLayout services = travelbot.findViewById(R.id.travelbotServices);
        // Results arrive asynchronously, so the condition needs at least two service labels and a
        // guide list that already exists and holds rows; resultsOf is looked up twice because the
        // first call may still return null.
        waitFor(() -> services.getChildCount() > 1 && resultsOf(travelbot, "guide") != null
                && resultsOf(travelbot, "guide").getAdapter().getCount() > 0);
        assertEquals("guide", ((TextView) services.getChildAt(0)).getText().toString());
        assertTrue(((TextView) travelbot.findViewById(R.id.travelbotFoundResults)).getText().toString().endsWith(" results in Rome"));

        ListView guideResults = resultsOf(travelbot, "guide");
        TextView row = guideResults.getAdapter().getView(0, null, guideResults).findViewById(R.id.serviceTitle);
        assertEquals("Colosseum and Forum walk - Giulia (sample guide)", row.getText().toString());
        shadowOf(guideResults).performItemClick(0);
        Intent visit = shadowOf(travelbot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        String shared = travelbot.getString(R.string.serverUrl) + "/share/colosseum/sampleguide";
        // For a server URL S, the link must start with S/visit.php?url=, then
        // S/share/colosseum/sampleguide URL-encoded in UTF-8, then &provider=internal; startsWith
        // allows further parameters after that.
        assertTrue(visit.getDataString().startsWith(travelbot.getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(shared, "UTF-8") + "&provider=internal"));

        travelbot.findViewById(R.id.travelbotSendMessage).performClick();
        Intent chat = shadowOf(travelbot).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The chat carries the POI's category id, the same id the POI screen was opened on.
        assertEquals("arch-of-constantine", chat.getStringExtra("idCategory"));
    }

    @Test
    public void aTabMadeAfterItsResultsArrivedShowsThem() {
        registerAndLogin(newEmail(), "secret12", "Ann");
        Intent intent = new Intent().putExtra("idCategory", "arch-of-constantine").putExtra("idTravelbot", "travelbot");
        Travelbot travelbot = Robolectric.buildActivity(Travelbot.class, intent).setup().get();
        LinearLayout services = travelbot.findViewById(R.id.travelbotServices);
        // The condition requires that a third label exists and that serviceData already holds its
        // results before that page is shown, which is the late-tab case this test covers.
        waitFor(() -> services.getChildCount() > 2
                && travelbot.serviceData.get(((TextView) services.getChildAt(2)).getText().toString()) != null);
        String third = ((TextView) services.getChildAt(2)).getText().toString();
        ((ViewPager) travelbot.findViewById(R.id.travelbotResultsViewPager)).setCurrentItem(2);
        // The row count must equal the number of entries serviceData stores for that service,
        // showing that the page created late picked up the stored results.
        waitFor(() -> resultsOf(travelbot, third) != null
                && resultsOf(travelbot, third).getAdapter().getCount() == travelbot.serviceData.get(third).size());
    }
}
