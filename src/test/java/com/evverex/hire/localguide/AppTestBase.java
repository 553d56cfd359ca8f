package com.evverex.hire.localguide;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rapiserver.RapiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in a fresh app process image against the server replacement of stubs/, which is
 * started once per JVM on the port that R.string.serverUrl names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The app's singletons outlive a test's Application; each test starts as a new process would.
     * LocalBroadcastManager too: else receivers of a past test's activities hear this test's broadcasts.
     */
    @Before
    public void resetSingletonsAndStartServer() throws Exception {
        // the property outlives Robolectric's class loaders, so the port is bound once per JVM
        if (System.getProperty("rapiserver.started") == null) {
            int port = Uri.parse(MyApplication.getAppContext().getString(R.string.serverUrl)).getPort();
            RapiServer.start(port, new File("src/main/res/raw"), null);
            System.setProperty("rapiserver.started", "true");
        }
        String[][] fields = {
                {"com.evverex.hire.localguide.businessLogic.LoginManager", "loginManager"},
                {"com.evverex.hire.localguide.library.SqliteStorage", "sqliteStorage"},
                {"com.evverex.hire.localguide.library.SharePreferencesManager", "programSettings"},
                {"com.evverex.hire.localguide.home.PoiConsumer", "instance"},
                {"com.evverex.hire.localguide.rapi.VolleySingleton", "mInstance"},
                {"android.support.v4.content.LocalBroadcastManager", "mInstance"},
        };
        for (String[] f : fields) setStatic(Class.forName(f[0]), f[1], null);
        setStatic(SharePreferencesManager.class, "me", SharePreferencesManager.getMe());
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting the app's worker threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    /** Registers an email account on the server and signs in with it the way the drawer does. */
    public static String registerAndLogin(String email, String password, String nick) {
        Rapi.registerUser(email, password, nick);
        SharePreferencesManager.getMe().setGenericString("email", email);
        LoginManager.getInstance().setAccessTokenAndLoginType(LoginManager.CUSTOM, email, password);
        assertTrue(LoginManager.getInstance().login() == 0);
        return LoginManager.getInstance().getUserId();
    }

    /** Drops the current session as a new process would and signs in with another (new or known) email account. */
    public static String switchAccount(String email, String password, String nick) throws Exception {
        SharePreferencesManager.getMe().setGenericString("dataLogin", null);
        setStatic(LoginManager.class, "loginManager", null);
        return registerAndLogin(email, password, nick);
    }

    /**
     * Robolectric only records started services: waits until the app has started one of the given
     * IntentService, then runs each recorded start of it on a worker thread, as Android would.
     * Other recorded starts are dropped.
     */
    public static void runStartedService(Class<? extends IntentService> type) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.getAllStartedServices().stream()
                .anyMatch(i -> type.getName().equals(i.getComponent().getClassName())));
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (!type.getName().equals(intent.getComponent().getClassName())) continue;
            IntentService service = Robolectric.buildService(type, intent).create().get();
            Intent started = intent;
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(service, started);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            waitFor(() -> !worker.isAlive());
        }
    }
}
