/*
 * Checks the inbox end to end: accounts and messages are set up through the test base and Rapi,
 * then the ChatUpdater service is run by hand to pull conversations into the cache and broadcast
 * updates that Home, Inbox and Chat read. Each message is posted as whichever account was switched
 * to last, so the order of switchAccount and post calls decides who sent what. The last test
 * listens to the broadcasts directly and checks the cache files and SQLite users that the sync
 * leaves behind.
 */
package com.evverex.hire.localguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.Rapi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InboxTest extends AppTestBase {

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
     * before the ListView has laid out any rows.
     */
    static String rowText(ListView list, int i, int id) {
        View view = list.getAdapter().getView(i, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void inboxListsConversationsNewestFirstAndOpensChat() throws Exception {
        String emailAnna = newEmail();
        String emailBruno = newEmail();
        String anna = registerAndLogin(emailAnna, "pw", "Anna");
        String carla = switchAccount(newEmail(), "pw", "Carla");
        String bruno = switchAccount(emailBruno, "pw", "Bruno");
        Rapi.postMessageToInbox(carla, "Hi Carla", null);
        // Carla's message must be older than Anna's by at least one whole second, or the two times
        // could tie and newest-first order would not be fixed.
        Thread.sleep(1100); // message times are in seconds
        switchAccount(emailAnna, "pw", "Anna");
        Rapi.postMessageToInbox(bruno, "Hello Bruno", null);

        // Bruno opens the app: the drawer signs him in and its counter follows the sync
        switchAccount(emailBruno, "pw", "Bruno");
        // Drops the cached LoginManager singleton so Home starts with no login in memory, as on a
        // fresh launch.
        setStatic(LoginManager.class, "loginManager", null);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        runStartedService(ChatUpdater.class);
        // Bruno has two conversations: Carla, because he wrote to her, and Anna, because she wrote
        // to him. So the counter reads the plural string formatted with 2.
        waitFor(() -> ((TextView) home.findViewById(R.id.chats)).getText().toString()
                .equals(home.getString(R.string.messages, 2)));

        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        runStartedService(ChatUpdater.class);
        ListView list = inbox.findViewById(R.id.listConversation);
        // The sync is asynchronous, so the test waits for both conversations before reading rows.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Anna's row comes first because her message was posted more than a second after Bruno's
        // message to Carla.
        assertEquals("Anna", rowText(list, 0, R.id.sender));
        assertEquals("Hello Bruno", rowText(list, 0, R.id.textLastMessage));
        assertEquals("Today", rowText(list, 0, R.id.timeLastMessage));
        assertEquals("Carla", rowText(list, 1, R.id.sender));
        assertEquals("Hi Carla", rowText(list, 1, R.id.textLastMessage));

        // Clicks position 0 with a freshly built row view and row id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(inbox).getNextStartedActivity();
        // The chat is opened with the other party's id, here Anna's, not Bruno's own.
        assertEquals(anna, next.getStringExtra("senderId"));
        Chat chat = Robolectric.buildActivity(Chat.class, next).setup().get();
        // The Anna–Bruno conversation holds exactly one message.
        assertEquals(1, ChatTest.rows(chat).getCount());
        assertEquals("Hello Bruno", ChatTest.rowText(chat, 0));
    }

    @Test
    public void inboxWithoutConversationsShowsEmptyPanel() throws Exception {
        registerAndLogin(newEmail(), "pw", "Dora");
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        runStartedService(ChatUpdater.class);
        // Waits because the empty panel only shows once the sync finds no conversations.
        waitFor(() -> inbox.findViewById(R.id.content_my_providers_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, inbox.findViewById(R.id.listConversation).getVisibility());
    }

    /** ChatUpdater stores the sender list, each conversation and its users, and tells the screens. */
    @Test
    public void chatUpdaterStoresConversationsAndUsers() throws Exception {
        String emailAnna = newEmail();
        // Anna is created first, and Bruno is the account that posts to her.
        String anna = registerAndLogin(emailAnna, "pw", "Anna");
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        Rapi.postMessageToInbox(anna, "Hello Anna", null);
        switchAccount(emailAnna, "pw", "Anna");
        List<Intent> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        // One receiver listens for all three actions, so the order of the heard list is the order
        // of the broadcasts.
        IntentFilter filter = new IntentFilter("INBOX_UPDATED");
        filter.addAction("INBOX_UPDATED_MESSAGES_ID");
        filter.addAction("INBOX_UPDATED_MESSAGES");
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).registerReceiver(receiver, filter);

        ChatUpdater.Companion.startActionUpdateChat(MyApplication.getAppContext());
        runStartedService(ChatUpdater.class);
        // With one sender there are three broadcasts: the count (chatCount 1), one carrying
        // Bruno's senderId, then the final INBOX_UPDATED_MESSAGES.
        waitFor(() -> heard.size() == 3);
        assertEquals(1, heard.get(0).getIntExtra("chatCount", -1));
        assertEquals(bruno, heard.get(1).getStringExtra("senderId"));
        assertEquals("INBOX_UPDATED_MESSAGES", heard.get(2).getAction());
        // The sender list and each sender's messages are cached as JSON files, one per sender id.
        assertEquals(bruno, FileManager.readJsonFromFileInCache("messages/sendersIdMessages").get(0).asText());
        assertEquals("Hello Anna", FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + bruno)
                .get(0).path("payload").path("text").asText());
        // Both sides of the conversation end up in SQLite, keyed by user id.
        assertEquals("Bruno", SqliteStorage.getInstance().getUserInfo(bruno).publicNick);
        assertEquals("Anna", SqliteStorage.getInstance().getUserInfo(anna).publicNick);

        // without the server the cached sender list still counts and is walked
        heard.clear();
        // Swaps in a token the server will not accept, so this run has to fall back on the cached
        // sender list.
        LoginManager.getInstance().loginToken = "expired";
        ChatUpdater.Companion.startActionUpdateChat(MyApplication.getAppContext());
        runStartedService(ChatUpdater.class);
        // Only two broadcasts come this time: the count and the final one, with no per-sender
        // broadcast.
        waitFor(() -> heard.size() == 2);
        assertEquals(1, heard.get(0).getIntExtra("chatCount", -1));
        assertEquals("INBOX_UPDATED_MESSAGES", heard.get(1).getAction());
        // The cached conversation keeps its one message instead of being emptied by the failed
        // refresh.
        assertTrue(FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + bruno).size() == 1);
    }
}
