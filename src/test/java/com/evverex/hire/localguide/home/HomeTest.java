/*
 * Robolectric tests of app start and of the model lists behind the home screen. The splash must
 * hand over to Home, and the server's category, user and provider models must be cached in
 * SharePreferencesManager with their icons saved under the files directory. Lookups must fall back
 * to bundled data when nothing usable is cached. The map and poiMarkers helpers read the map held
 * by MapsFragment through reflection so that marker counts can be checked, and the last test runs
 * CheckVersionCode against changed installed version names.
 */
package com.evverex.hire.localguide.home;

import android.content.Intent;
import android.widget.LinearLayout;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.StartingSplash;
import com.evverex.hire.localguide.businessLogic.CategoryModel;
import com.evverex.hire.localguide.businessLogic.CheckVersionCode;
import com.evverex.hire.localguide.businessLogic.ProviderModels;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /**
     * Reads the private googleMap field of the MapsFragment in fragmentWithMaps. Reflection
     * failures are rethrown unchecked, so callers need no throws clause.
     */
    static GoogleMap map(Home home) {
        try {
            MapsFragment maps = (MapsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
            Field f = MapsFragment.class.getDeclaredField("googleMap");
            f.setAccessible(true);
            return (GoogleMap) f.get(maps);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Markers of places (the user's own position marker left out). */
    static int poiMarkers(Home home) {
        // With no markers at all this returns -1, so callers compare it with 0 instead of
        // expecting zero.
        return map(home).getMarkers().size() - 1;
    }

    @Test
    public void launchOpensHomeWithServerModelsIconsAndMarkers() throws Exception {
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class).setup().get();
        // StartingSplash must start Home, and that Intent is reused so Home gets what a real
        // launch passes.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        assertNotNull(home.findViewById(R.id.searchInput));
        assertNotNull(home.findViewById(R.id.fragmentWithAdvContainer));
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.drawerFragment));

        // the server's lists are cached and the icons unpacked
        SharePreferencesManager prefs = SharePreferencesManager.getMe();
        // All three keys must be non-null, so the wait lasts until every list has been stored.
        waitFor(() -> prefs.getGenericString("categoryModels") != null && prefs.getGenericString("userModels") != null
                && prefs.getGenericString("providerModels") != null);
        // The cached string must equal the server reply serialised with toString.
        assertEquals(Rapi.getCategoryModels().toString(), prefs.getGenericString("categoryModels"));
        LinearLayout strip = home.findViewById(R.id.listCategoryToSearch);
        waitFor(() -> strip.getChildCount() > 1);
        // Category 2 must have its base, on and off icons on disk, and user type 2 its icon; a
        // length above zero also rules out an empty file.
        for (String icon : new String[] {"categoryModels/2", "categoryModels/2on", "categoryModels/2off", "userModels/2"}) {
            assertTrue(icon, new File(home.getFilesDir(), icon).length() > 0);
        }
        // The saved on icon's MD5 must match iconOnMd5 of the server list's element at index 1,
        // selected by the path /1/poi/iconOnMd5.
        assertEquals(Library.md5File(new File(home.getFilesDir(), "categoryModels/2on")),
                Rapi.getCategoryModels().at("/1/poi/iconOnMd5").asText());

        // The POI service is run by hand, and markers are waited for only afterwards.
        runStartedService(PoiProducerService.class);
        waitFor(() -> poiMarkers(home) > 0);

        // the update check 5 s later: the installed version is the newest known, nothing is offered
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void modelLookupsUseTheServerListElseTheBundledData() {
        SharePreferencesManager prefs = SharePreferencesManager.getMe();
        // nothing downloaded yet: bundled data
        assertEquals("Restaurants", CategoryModel.getCategoryLabel("2"));
        assertEquals("Guide", UserModel.getLabelForType("2"));
        assertEquals("Food tour", ProviderModels.getProviderActivityLabel("2"));

        // a cached server list replaces the bundled one
        prefs.setGenericString("categoryModels", "[{\"id\":\"9\",\"poi\":{\"iconUrl\":\"a\",\"iconOnUrl\":\"b\",\"iconOffUrl\":\"c\","
                + "\"iconMd5\":\"\",\"iconOnMd5\":\"\",\"iconOffMd5\":\"\"},\"translations\":{\"en\":{\"title\":\"Beaches\"}},\"isPrivate\":true}]");
        // Lookups now read only the cached list, so id 9 resolves to its English title and its
        // private flag.
        assertEquals("Beaches", CategoryModel.getCategoryLabel("9"));
        assertTrue(CategoryModel.isCategoryPrivate("9"));
        // Id 2 is absent from the cached list, so no model is found and getCategoryLabel returns
        // the id itself.
        assertNull(CategoryModel.getCategoryModelForType("2"));
        assertEquals("2", CategoryModel.getCategoryLabel("2"));

        // a failed download stores "null": the bundled data is used again
        prefs.setGenericString("categoryModels", "null");
        prefs.setGenericString("userModels", "null");
        // Both keys hold the text "null", and the lookups return the bundled labels again, for
        // category 2 and for user type 0.
        assertEquals("Restaurants", CategoryModel.getCategoryLabel("2"));
        assertEquals("Tourist", UserModel.getLabelForType("0"));

        // a download from the server replaces it
        prefs.setGenericString("categoryModels", null);
        // The key is cleared first and the download is then run with false. Afterwards the stored
        // string equals the server reply, and id 3 resolves from it.
        CategoryModel.downloadCategoryModels(false);
        assertEquals(Rapi.getCategoryModels().toString(), prefs.getGenericString("categoryModels"));
        assertEquals("Museums", CategoryModel.getCategoryLabel("3"));
    }

    @Test
    public void updateCheckPromptsOnlyForAnOlderInstall() {
        // A bare Activity is enough as the context for CheckVersionCode; its package info is
        // changed in place through Robolectric's package manager shadow.
        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.content.pm.PackageInfo installed = shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName());
        // None of these versions may show a dialog. With 0.9 the prompt appears and names 1.0, so
        // 1.0 is the newest version the check knows.
        for (String version : new String[] {"1.0", "1.0.1", "2.0"}) {
            installed.versionName = version;
            CheckVersionCode.checkUpdates(home);
            assertNull(version, ShadowDialog.getLatestDialog());
        }
        installed.versionName = "0.9";
        CheckVersionCode.checkUpdates(home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.0"));
    }
}
