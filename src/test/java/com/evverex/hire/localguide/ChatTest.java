/*
 * Drives the Chat activity against the test server with several accounts, moving between them with
 * the base class helpers. It checks each row's text and sender and its synchronizedWithServer and
 * errorSync flags. Helpers open a chat for a senderId, render rows through the list adapter, and
 * send by filling the text field and clicking send. Sending and syncing run on other threads, so
 * every check after them polls with waitFor.
 */
package com.evverex.hire.localguide;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.home.Home;
import com.evverex.hire.localguide.rapi.Rapi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    /**
     * The senderId extra names the other party of the conversation, by user id or as "travelbot".
     */
    static Chat openChat(String senderId) {
        Intent intent = new Intent(MyApplication.getAppContext(), Chat.class);
        intent.putExtra("senderId", senderId);
        return Robolectric.buildActivity(Chat.class, intent).setup().get();
    }

    static ListView rows(Chat chat) {
        return chat.findViewById(R.id.chat);
    }

    static Message row(Chat chat, int i) {
        return (Message) rows(chat).getAdapter().getItem(i);
    }

    /** The text a chat row shows. */
    static String rowText(Chat chat, int i) {
        // A null convertView makes the adapter build a new row, so the text is read the way the
        // adapter renders it.
        View view = rows(chat).getAdapter().getView(i, null, rows(chat));
        return ((TextView) view.findViewById(R.id.lastMessage)).getText().toString();
    }

    static void send(Chat chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    @Test
    public void twoUsersWriteToEachOther() throws Exception {
        String emailAnna = newEmail();
        String anna = registerAndLogin(emailAnna, "pw", "Anna");
        // switchAccount drops Anna's session, so the chat below opens as Bruno writing to Anna.
        String bruno = switchAccount(newEmail(), "pw", "Bruno");

        Chat chat = openChat(anna);
        // The other party's name fills in later, so the test waits for it before sending.
        waitFor(() -> ((TextView) chat.findViewById(R.id.guideTitle)).getText().toString().equals("Anna"));

        // Empty text adds no row at all.
        send(chat, "");
        assertEquals(0, rows(chat).getCount());

        send(chat, "Hello Anna");
        // shown at once, while being sent
        assertEquals(1, rows(chat).getCount());
        assertEquals("Hello Anna", rowText(chat, 0));
        assertFalse(row(chat, 0).synchronizedWithServer);
        // synchronizedWithServer turns true once the send attempt is finished; errorSync then
        // tells whether it failed.
        waitFor(() -> row(chat, 0).synchronizedWithServer);
        assertFalse(row(chat, 0).errorSync);

        // Anna answers from her account: the conversation comes back from the server
        switchAccount(emailAnna, "pw", "Anna");
        Chat annasChat = openChat(bruno);
        send(annasChat, "Hi Bruno");
        // Two rows are needed: Bruno's message loaded from the server and Anna's own reply once it
        // has synced.
        waitFor(() -> rows(annasChat).getCount() == 2 && row(annasChat, 1).synchronizedWithServer);
        assertEquals("Hello Anna", rowText(annasChat, 0));
        // sender holds the user ids returned at registration, so rows can be matched to accounts.
        assertEquals(bruno, row(annasChat, 0).sender);
        assertEquals("Hi Bruno", rowText(annasChat, 1));
        assertEquals(anna, row(annasChat, 1).sender);
    }

    @Test
    public void travelBotChatHasItsLabelAndAnswers() throws Exception {
        String me = registerAndLogin(newEmail(), "pw", "Dora");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.findViewById(R.id.travelbotLayoutDrawer).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The drawer entry opens Chat with the fixed senderId "travelbot".
        assertEquals("travelbot", next.getStringExtra("senderId"));
        Chat chat = Robolectric.buildActivity(Chat.class, next).setup().get();
        assertEquals(UserModel.getLabelForTravelbot(), ((TextView) chat.findViewById(R.id.guideTitle)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.guideType).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.poiMoreOptions).getVisibility());

        send(chat, "museum");
        // The bot's reply arrives as a second row; only its being non-empty is checked, since its
        // text is not fixed here.
        waitFor(() -> rows(chat).getCount() == 2);
        assertEquals("museum", rowText(chat, 0));
        assertEquals(me, row(chat, 0).sender);
        assertEquals("travelbot", row(chat, 1).sender);
        assertFalse(rowText(chat, 1).isEmpty());
    }

    /** A send the server refuses is marked; tapping the row offers a retry, which sends it again. */
    @Test
    public void failedSendIsMarkedAndRetried() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        switchAccount(newEmail(), "pw", "Bruno");
        Chat chat = openChat(anna);

        // Swapping the token for "expired" makes the server refuse the send; the real token is
        // kept so it can be put back.
        String token = LoginManager.getInstance().loginToken;
        LoginManager.getInstance().loginToken = "expired";
        send(chat, "Are you there?");
        waitFor(() -> row(chat, 0).synchronizedWithServer);
        // A finished attempt with errorSync set marks the refused send.
        assertTrue(row(chat, 0).errorSync);

        LoginManager.getInstance().loginToken = token;
        // Before the retry, nothing has reached Anna's inbox.
        assertEquals(0, Rapi.readMessageFromInbox(anna).size());
        // Tapping the failed row opens a dialog, and its positive button sends the message again
        // with the restored token.
        rows(chat).performItemClick(rows(chat).getAdapter().getView(0, null, rows(chat)), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(chat, 0).synchronizedWithServer && !row(chat, 0).errorSync);
        // The stored message keeps its text under payload.text.
        assertEquals("Are you there?", Rapi.readMessageFromInbox(anna).get(0).path("payload").path("text").asText());
    }

    /** A sync started elsewhere (inbox, drawer, another push) brings this sender's new messages into the open chat. */
    @Test
    public void openChatShowsWhatTheSyncBrings() throws Exception {
        String anna = registerAndLogin(newEmail(), "pw", "Anna");
        String annasToken = LoginManager.getInstance().loginToken;
        String bruno = switchAccount(newEmail(), "pw", "Bruno");
        Chat chat = openChat(anna);
        // Anna posts with her saved token while Bruno's session stays current in the app.
        PushTest.postAs(annasToken, bruno, "Lunch?");

        ChatUpdater.Companion.startActionUpdateChat(chat);
        // Robolectric only records the service start, so it is run here on a worker thread.
        runStartedService(ChatUpdater.class);
        waitFor(() -> rows(chat).getCount() == 1);
        assertEquals("Lunch?", rowText(chat, 0));
    }
}
