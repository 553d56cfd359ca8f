/*
 * Checks the launch path under Robolectric. The splash activity must start Home and finish itself.
 * Home, built from that same intent, must then hold its search field, its map and drawer fragments
 * and its ad container.
 */
package com.evverex.hire.localguide;

import android.content.Intent;

import com.evverex.hire.localguide.home.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAppTest extends AppTestBase {

    @Test
    public void launcherOpensHomeWithItsPanels() {
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class).setup().get();
        // getNextStartedActivity takes the recorded start intent off the queue, and it is reused
        // below so Home receives exactly the extras the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, next).setup();
        Home home = controller.get();
        assertNotNull(home.findViewById(R.id.searchInput));
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.fragmentWithMaps));
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.drawerFragment));
        assertNotNull(home.findViewById(R.id.fragmentWithAdvContainer));
        // Running the controller through pause, stop and destroy after a full setup also exercises
        // Home's teardown callbacks.
        controller.pause().stop().destroy();
    }
}
