/*
 * Robolectric tests that feed Firebase data pushes to the messaging service and check what the app
 * does with each one. They cover refreshing an open chat, a notification whose tap leads through
 * the splash and home screens into the sender's chat, a tour-wall broadcast, skipping pushes about
 * the signed-in user, and sending the push token only after sign-in. Each test signs in accounts
 * through the base class and stores real messages with postAs, so the server holds what a push
 * announces. It then calls push and checks the result once the service's worker threads have
 * ended. The tests use "t" 2 for a chat message, 1 for a profile and 7 for a tour wall.
 */
package com.evverex.hire.localguide;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.guideDetailPack.TourDetail;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.push.MyFirebaseInstanceIDService;
import com.evverex.hire.localguide.push.MyFirebaseMessagingService;
import com.evverex.hire.localguide.rapi.Rapi;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    /**
     * Created by the first push and reused by later ones, so the notifications of several pushes
     * collect in one manager shadow; notifications() dereferences it and needs at least one push
     * first.
     */
    private MyFirebaseMessagingService messaging;

    /** Hands a data push to the messaging service as Firebase would, and waits for the threads it starts. */
    void push(String... keysAndValues) {
        // Arguments alternate key and value, so their count must be even; an odd count throws at
        // the value index.
        if (messaging == null) messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        // For example ("t", "2", "inbox", x) gives the map {t=2, inbox=x}; a repeated key keeps
        // its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        // The threads alive before the call are recorded, so only threads started during
        // onMessageReceived are awaited.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        messaging.onMessageReceived(new RemoteMessage("sender", data, null));
        List<Thread> started = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // "Thread-" is the default name of an unnamed new Thread, so named threads started
            // elsewhere meanwhile are not awaited.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) started.add(t);
        }
        // Returns only when every captured thread has died, so assertions after push see the work
        // those threads did.
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    /** The notifications the messaging service has shown. */
    List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) messaging.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** Posts a message with another account's session. */
    static void postAs(String token, String to, String text) {
        // The shared loginToken is swapped only around this one post and then restored, so the
        // test's signed-in account stays in place.
        String own = LoginManager.getInstance().loginToken;
        LoginManager.getInstance().loginToken = token;
        Rapi.postMessageToInbox(to, text, null);
        LoginManager.getInstance().loginToken = own;
    }

    @Test
    public void chatPushRefreshesTheChatInFront() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        // Anna's token is read before switchAccount replaces it, so postAs can later send as her.
        String annasToken = LoginManager.getInstance().loginToken;
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        Chat chat = ChatTest.openChat(anna);
        // The chat with Anna starts empty, so the single row after the push can only come from the
        // refresh.
        assertEquals(0, ChatTest.rows(chat).getCount());

        // The message is stored on the server first, because the push only announces it and the
        // chat loads it from there.
        postAs(annasToken, bruno, "Are you there?");
        push("t", "2", "inbox", anna, "title", "Anna", "message", "Are you there?");
        waitFor(() -> ChatTest.rows(chat).getCount() == 1);
        assertEquals("Are you there?", ChatTest.rowText(chat, 0));
        // With the sender's chat in front, the push updates that screen and posts no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void chatPushInBackgroundNotifiesAndLeadsToTheChat() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        String annasToken = LoginManager.getInstance().loginToken;
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        postAs(annasToken, bruno, "See you at ten");
        // Clearing the LoginManager singleton puts the push on the path it takes when the app is
        // not running.
        setStatic(LoginManager.class, "loginManager", null); // the app is not running

        push("t", "2", "inbox", anna, "title", "Anna", "message", "See you at ten");
        // The notification is only asserted after the started ChatUpdater has run.
        runStartedService(ChatUpdater.class);
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("See you at ten", shadowOf(notification).getContentText().toString());

        // The tap intent targets StartingSplash and carries the sender in "inbox", so a tap starts
        // the app through its normal entry.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StartingSplash.class.getName(), tap.getComponent().getClassName());
        assertEquals(anna, tap.getStringExtra("inbox"));
        StartingSplash splash = Robolectric.buildActivity(StartingSplash.class, tap).setup().get();
        // The splash forwards to Home, which in turn starts ChatUpdater again and later the chat
        // with the sender.
        Home home = Robolectric.buildActivity(Home.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        runStartedService(ChatUpdater.class);
        // Home starts the Chat activity only after some delay, so the test polls for that start.
        waitFor(() -> {
            Intent next = shadowOf(home).peekNextStartedActivity();
            return next != null && Chat.class.getName().equals(next.getComponent().getClassName());
        });
        Chat chat = Robolectric.buildActivity(Chat.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The chat built from Home's intent shows the stored message as its only row.
        assertEquals(1, ChatTest.rows(chat).getCount());
        assertEquals("See you at ten", ChatTest.rowText(chat, 0));
    }

    @Test
    public void wallPushReloadsTheTourWall() throws Exception {
        registerAndLogin(newEmail(), "pw", "Emma");
        // The guide's info is loaded first, then the sampleguide tour at colosseum is opened as
        // its detail screen.
        UserManager.getUserInfo("sampleguide");
        JsonNode tour = Rapi.userProviderDetail(new JSONArray().put("sampleguide"), "colosseum").get("sampleguide");
        Intent intent = new Intent(MyApplication.getAppContext(), TourDetail.class);
        intent.putExtra("user", "sampleguide");
        intent.putExtra("providerDetail", tour.toString());
        Robolectric.buildActivity(TourDetail.class, intent).setup();
        List<String> walls = new ArrayList<>();
        // Records the "tourWall" extra of every local "GroupChatPushReceived" broadcast.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                walls.add(intent.getStringExtra("tourWall"));
            }
        }, new IntentFilter("GroupChatPushReceived"));

        // newEmail makes the text unique, so the contains check cannot match an older post on the
        // same wall.
        String text = "Is it on today? " + newEmail();
        Rapi.postMessageOnTourWall(tour.path("gps").path("lat").asDouble(), tour.path("gps").path("lon").asDouble(), "colosseum", "sampleguide", text);
        // "category" and "id" name the place and guide of the wall posted to just before.
        push("t", "7", "category", "colosseum", "id", "sampleguide", "title", "Walk", "message", text);
        waitFor(() -> walls.size() == 1);
        assertTrue(walls.get(0).contains(text));
        // While the tour screen is open the wall push is broadcast and not notified.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void eachChatNotificationOpensItsOwnSendersChat() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        // Carla is signed in and receives pushes from both other accounts.
        switchAccount(newEmail(), "pw", "Carla");
        push("t", "2", "inbox", anna, "title", "Anna", "message", "Hi");
        push("t", "2", "inbox", bruno, "title", "Bruno", "message", "Hello");
        Set<String> opened = new HashSet<>();
        // Each notification's tap intent is read, so one shared intent for both senders would give
        // a set of one.
        for (Notification n : notifications()) opened.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("inbox"));
        assertEquals(Set.of(anna, bruno), opened);
    }

    /** Pushes of one's own message or profile are not notified; others' are. */
    @Test
    public void ownMessagesAreNotNotified() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        // Bruno is the signed-in account, so a chat push from his own inbox and a profile push
        // about his own id are both skipped.
        push("t", "2", "inbox", bruno, "title", "Bruno", "message", "mine");
        push("t", "1", "id", bruno, "title", "Bruno", "message", "mine");
        assertTrue(notifications().isEmpty());
        // The same kind of push naming Anna does produce a notification.
        push("t", "1", "id", anna, "title", "Anna", "message", "Anna is near you");
        assertEquals(1, notifications().size());
    }

    @Test
    public void tokenRefreshIsSentOnlyWhenSignedIn() throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // Without a signed-in account the refreshed token is not sent.
        service.onTokenRefresh();
        assertFalse(sentPushToken());
        registerAndLogin(newEmail(), "pw", "Anna");
        service.onTokenRefresh();
        assertTrue(sentPushToken());
    }

    static boolean sentPushToken() {
        // Looks in the log entries Robolectric captured under the "Rapi" tag for the line written
        // when the token is sent.
        return ShadowLog.getLogsForTag("Rapi").stream().anyMatch(l -> l.msg.startsWith("TEMPO sendPushToken"));
    }
}
