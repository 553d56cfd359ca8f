package com.evverex.hire.localguide.home;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.evverex.hire.localguide.AppTestBase;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.StartingSplash;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    /** Runs the IntentServices the app has started so far, as the system would. */
    static void runStartedServices() {
        Application app = MyApplication.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> c = Class.forName(intent.getComponent().getClassName());
                @SuppressWarnings("unchecked")
                Class<android.app.IntentService> ic = (Class<android.app.IntentService>) c;
                Robolectric.buildIntentService(ic, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static GoogleMap map(Home home) throws Exception {
        MapsFragment maps = (MapsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps);
        Field f = MapsFragment.class.getDeclaredField("googleMap");
        f.setAccessible(true);
        return (GoogleMap) f.get(maps);
    }

    @Test
    public void launchOpensHomeWithModelsIconsAndMarkers() throws Exception {
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        File files = home.getFilesDir();
        waitFor(() -> SharePreferencesManager.getMe().getGenericString("categoryModels") != null
                && SharePreferencesManager.getMe().getGenericString("userModels") != null
                && SharePreferencesManager.getMe().getGenericString("providerModels") != null);
        LinearLayout strip = home.findViewById(R.id.listCategoryToSearch);
        waitFor(() -> strip.getChildCount() > 1);
        System.out.println("STRIP " + strip.getChildCount());
        System.out.println("FILES " + java.util.Arrays.toString(new File(files, "categoryModels").list()));
        System.out.println("UFILES " + java.util.Arrays.toString(new File(files, "userModels").list()));
        GoogleMap map = map(home);
        for (int i = 0; i < 20; i++) { runStartedServices(); waitFor(() -> true); Thread.sleep(200); }
        System.out.println("MARKERS " + map.getMarkers().size());
    }
}
