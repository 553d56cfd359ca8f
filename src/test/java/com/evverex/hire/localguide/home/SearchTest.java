/*
 * Drives the home screen's search the way a user would and checks what the result list and the map
 * camera do. The first two tests open Home through MapScreen, type into the search input or tap a
 * category icon, tap the lens, and then poll AppTestBase.waitFor until the lens shows again and
 * the adapter has rows. The third test calls SearchOnMap.search directly with a position, the
 * number 3 and a query, and reads the guids it returns. Each test opens its own Home, and those
 * screens are closed around every test.
 */
package com.evverex.hire.localguide.home;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.search.MySearchSuggestion;
import com.evverex.hire.localguide.search.SearchOnMap;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    /**
     * Running closeAll both before and after each test stops a Home left over from an earlier test
     * from receiving this test's local broadcasts.
     */
    @Before
    @After
    public void closeHomeScreens() throws Exception {
        MapScreen.closeAll();
    }

    @Test
    public void searchListsResultsAndAResultMovesTheMap() throws Exception {
        Home home = MapScreen.open().get();
        GoogleMap map = MapScreen.map(home);
        EditText input = home.findViewById(R.id.searchInput);
        ListView results = home.findViewById(R.id.searchResults);
        View lente = home.findViewById(R.id.searchLente);

        // an empty text starts no search
        lente.performClick();
        // With no text, the results list must still be GONE right after the tap, with no waiting.
        assertEquals(View.GONE, results.getVisibility());

        input.setText("palatine");
        lente.performClick();
        assertEquals(View.VISIBLE, results.getVisibility());
        // The lens showing again is the sign that the search has come back. The adapter count is
        // checked as well, so the rows are in place before the first one is read.
        waitFor(() -> lente.getVisibility() == View.VISIBLE && results.getAdapter().getCount() > 0);
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("Palatine Hill", ((TextView) row.findViewById(R.id.searchResultName)).getText().toString());
        assertEquals("Rome", ((TextView) row.findViewById(R.id.searchResultDescription)).getText().toString());

        // Tapping the first result must centre the camera on that place to within 1e-6 degrees and
        // hide the list again.
        results.performItemClick(row, 0, 0);
        assertEquals(41.889369, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(12.487510, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(View.GONE, results.getVisibility());

        // nothing found: the list stays empty once the spinner is gone
        input.setText("qqzzxxnothing");
        lente.performClick();
        waitFor(() -> lente.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.searchProgress).getVisibility());

        // a search started before the last one returned replaces its results
        input.setText("palatine");
        lente.performClick();
        input.setText("capitoline");
        lente.performClick();
        waitFor(() -> lente.getVisibility() == View.VISIBLE && results.getAdapter().getCount() > 0);
        // Forty rounds of a waitFor that holds at once, each followed by a 50 ms sleep, give about
        // two seconds. In that time a late "palatine" answer would reach the list, and the loop
        // below would then find its row.
        for (int i = 0; i < 40; i++) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            assertTrue(!"Palatine Hill".equals(((MySearchSuggestion) results.getAdapter().getItem(i)).getBody()));
        }
    }

    @Test
    public void theCategoryStripSearchesItsKeyword() throws Exception {
        Home home = MapScreen.open().get();
        MapScreen.map(home);
        LinearLayout strip = home.findViewById(R.id.listCategoryToSearch);
        waitFor(() -> strip.getChildCount() > 1);
        // Home and the map both fill the strip; each category shows once
        for (int i = 0; i < 60; i++) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        // The strip has one child that is not a category icon, so six children mean five
        // categories. A higher count would mean that both fillers added the same icons.
        assertEquals(5, strip.getChildCount() - 1);

        ((ImageView) strip.getChildAt(0)).performClick();
        EditText input = home.findViewById(R.id.searchInput);
        // Tapping an icon writes its keyword into the input and starts the search. The first
        // icon's keyword is "Sights".
        assertEquals("Sights", input.getText().toString());
        ListView results = home.findViewById(R.id.searchResults);
        waitFor(() -> results.getAdapter().getCount() > 0 && home.findViewById(R.id.searchLente).getVisibility() == View.VISIBLE);
        Vector<String> names = new Vector<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            names.add(((MySearchSuggestion) results.getAdapter().getItem(i)).getBody());
        }
        assertTrue(names.toString(), names.contains("Colosseum"));
    }

    @Test
    public void searchStagesGoFromCategoriesToUsersToOffersToTheWideRange() {
        // All four checks below use this point near the Colosseum, except the Florence search.
        LatLng rome = new LatLng(41.890215, 12.4918038);
        // no place is called after the sample guide: the users stage finds her tour's place
        assertEquals("colosseum", new SearchOnMap().search(rome, 3, "giulia").get(0).getGuid());
        // only the tour's description says "two hours": the offers stage finds it
        assertEquals("colosseum", new SearchOnMap().search(rome, 3, "two hours").get(0).getGuid());
        // far from Rome the near stages find nothing and the 1000 km stage does
        Vector<MySearchSuggestion> fromFlorence = new SearchOnMap().search(new LatLng(43.7696, 11.2558), 3, "colosseum");
        assertEquals("colosseum", fromFlorence.get(0).getGuid());
        // a place found in the first stage ends the search there
        Vector<MySearchSuggestion> forum = new SearchOnMap().search(rome, 3, "forum");
        for (MySearchSuggestion s : forum) assertTrue(s.getGuid(), !s.getGuid().equals("colosseum"));
        // an interrupted search that found nothing gives null
        SearchOnMap interrupted = new SearchOnMap();
        // The flag is set before search starts, so the search stops without a result and returns
        // null rather than an empty list.
        interrupted.setInterrupted();
        assertNull(interrupted.search(rome, 3, "qqzzxxnothing"));
    }
}
