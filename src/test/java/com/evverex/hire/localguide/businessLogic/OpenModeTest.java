/*
 * Tests OpenMode.openMode, which takes a host activity and a place's JSON and either starts
 * something itself or returns false. A copy of the colosseum POI is edited step by step, and each
 * case is checked through the intent the host recorded. A type 5 model with a url goes to Browser.
 * An explicit openMode of link, mail or firstProvider takes precedence over the model. The call
 * returns true for the model, link and first-provider cases, and false for mail and when no mode
 * is set.
 */
package com.evverex.hire.localguide.businessLogic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.evverex.hire.localguide.About;
import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.Browser;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.guideDetailPack.TourDetail;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

import static com.evverex.hire.localguide.privatePoi.PoiDetailTest.fetchPoi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenModeTest extends AppTestBase {

    /**
     * Builds the expected visit URL: the server URL and /visit.php, the target URL-encoded, then
     * the internal provider and the current access token, so it is only valid after login.
     */
    private static String visit(About host, String url) throws Exception {
        return host.getString(R.string.serverUrl) + "/visit.php?url=" + URLEncoder.encode(url, "UTF-8")
                + "&provider=internal&access_token=" + LoginManager.getInstance().getAccessToken();
    }

    @Test
    public void aPlaceOfAnInfoPointModelOpensItsPageInTheBrowser() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Ann");
        About host = Robolectric.buildActivity(About.class).setup().get();
        // deepCopy lets the test edit the place freely without changing the node fetchPoi
        // returned.
        ObjectNode place = fetchPoi("colosseum").deepCopy();
        place.put("type", "5").put("url", "https://example.org/info");

        assertTrue(OpenMode.openMode(host, place));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Browser.class.getName(), intent.getComponent().getClassName());
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertEquals("Colosseum", browser.getTitle().toString());
        assertEquals(visit(host, "https://example.org/info"), shadowOf((WebView) browser.findViewById(R.id.browserWebView)).getLastLoadedUrl());
    }

    @Test
    public void theOpenModeOfThePlaceWinsOverItsModelAndChoosesTheWay() throws Exception {
        registerAndLogin(newEmail(), "secret12", "Ann");
        About host = Robolectric.buildActivity(About.class).setup().get();
        ObjectNode place = fetchPoi("colosseum").deepCopy();

        // no open mode anywhere: the caller opens the POI screen itself
        assertFalse(OpenMode.openMode(host, place));
        // With no open mode, nothing is started and the host's start queue stays empty.
        assertNull(shadowOf(host).getNextStartedActivity());

        // The same node is reused and put overwrites fields, so each later step changes only the
        // mode and the url.
        place.put("type", "5").put("openMode", "link").put("url", "https://example.org/a");
        assertTrue(OpenMode.openMode(host, place));
        Intent tab = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(visit(host, "https://example.org/a"), tab.getDataString());

        place.put("openMode", "mail").put("url", "mailto:desk@example.org");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // A resolver for ACTION_SENDTO on the mailto URI lets the mail mode find an app; the
        // intent actually started wraps the SENDTO intent in EXTRA_INTENT, which is read out
        // below.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:desk@example.org")), mailApp);
        assertFalse(OpenMode.openMode(host, place));
        Intent mail = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:desk@example.org", mail.getDataString());

        // the first provider of the colosseum is the sample guide's tour
        place.put("openMode", "firstProvider");
        assertTrue(OpenMode.openMode(host, place));
        // The first provider is resolved asynchronously, so openMode has already returned true
        // before the tour screen is started; peek leaves the intent in the queue for the next line
        // to take.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent tour = shadowOf(host).getNextStartedActivity();
        assertEquals(new ComponentName(host, TourDetail.class), tour.getComponent());
        // TourDetail receives the provider's user id as its user extra.
        assertEquals("sampleguide", tour.getStringExtra("user"));
    }
}
