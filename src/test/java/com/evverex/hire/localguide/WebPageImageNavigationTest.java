/*
 * Covers three small screens driven by intent extras. Browser shows its title and loads a URL,
 * appending the provider and the current access token when asked. ImageViewer pages through a list
 * of image URLs and keeps a position subtitle. DriveToInterstitial hands a navigation URI to an
 * activity that resolves it, or reports that none exists.
 */
package com.evverex.hire.localguide;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.privatePoi.ImageViewer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPageImageNavigationTest extends AppTestBase {

    @Test
    public void browserShowsTheUrlUnderItsTitleWithTheLoginWhenAsked() {
        registerAndLogin(newEmail(), "secret12", "Ann");
        String page = RuntimeEnvironment.getApplication().getString(R.string.baseServerUrl) + "/recharge.php";
        // addPostLogin set to true is what makes Browser append the parameters checked below; the
        // page has no query of its own, so they start with a question mark.
        Intent intent = new Intent().putExtra("url", page).putExtra("title", "Credits").putExtra("addPostLogin", true);
        Browser browser = Robolectric.buildActivity(Browser.class, intent).setup().get();
        assertEquals("Credits", browser.getTitle().toString());
        assertEquals(page + "?provider=internal&access_token=" + LoginManager.getInstance().getAccessToken(),
                shadowOf((WebView) browser.findViewById(R.id.browserWebView)).getLastLoadedUrl());
    }

    @Test
    public void imageViewerOpensAtTheIndexAndPagesThroughTheUrls() {
        Vector<String> urls = new Vector<>();
        for (String icon : new String[]{"1", "2", "3"}) urls.add(RuntimeEnvironment.getApplication().getString(R.string.serverUrl) + "/icons/categories/" + icon);
        // index 1 selects the second of three URLs, so the subtitle reads 2 / 3: the shown
        // position is the zero-based index plus one, over the list size.
        Intent intent = new Intent().putExtra("urls", urls).putExtra("index", 1).putExtra("title", "Roman Forum");
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.imageViewerPager);
        assertEquals("Roman Forum", viewer.getTitle().toString());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 3", viewer.getSupportActionBar().getSubtitle().toString());
        // Paging to item 2 must change the subtitle to 3 / 3 with no other call, so the viewer
        // follows page changes itself.
        pager.setCurrentItem(2);
        assertEquals("3 / 3", viewer.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void driveToHandsTheNavigationUriOnOrSaysThereIsNoApp() {
        String uri = "google.navigation:q=41.8879,12.4952";
        // No activity is registered for the URI yet, so pressing start must show noNavigationApp
        // both as a toast and in the screen's text view.
        DriveToInterstitial none = Robolectric.buildActivity(DriveToInterstitial.class, new Intent().putExtra("uri", uri)).setup().get();
        none.findViewById(R.id.driveToStart).performClick();
        assertEquals(none.getString(R.string.noNavigationApp), ShadowToast.getTextOfLatestToast());
        assertEquals(none.getString(R.string.noNavigationApp), ((TextView) none.findViewById(R.id.driveToText)).getText().toString());

        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps.app";
        maps.activityInfo.name = "maps.app.Navigate";
        // Registering a resolver for ACTION_VIEW on the same URI is what lets the second
        // interstitial hand the URI on; the package and class names are arbitrary.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), maps);
        DriveToInterstitial drive = Robolectric.buildActivity(DriveToInterstitial.class, new Intent().putExtra("uri", uri)).setup().get();
        drive.findViewById(R.id.driveToStart).performClick();
        Intent navigation = shadowOf(drive).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        assertEquals(uri, navigation.getDataString());
        // After handing the URI on, the interstitial sets RESULT_OK and finishes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(drive).getResultCode());
        assertTrue(drive.isFinishing());
    }
}
