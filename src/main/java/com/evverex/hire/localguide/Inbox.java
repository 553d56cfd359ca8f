/*
 * Shows the user's chat conversations, newest first, built from cached JSON message files, and
 * opens a chat when a row is tapped. onCreate starts a chat update and leaves the list unfilled
 * until the update's broadcast arrives. refreshList then reads the cached list of sender ids and
 * one message file per sender, and takes each sender's profile from SqliteStorage. The same
 * rebuild runs after returning from a chat and after a push message is handled.
 * ConversationsArrayAdapter both draws the rows and handles taps, and Conversation is the row
 * model it holds.
 */
package com.evverex.hire.localguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class Inbox extends BaseActivity {
    private static final String TAG = "Inbox";
    private ConversationsArrayAdapter conversationsArrayAdapter;
    private ListView listConversations;
    /**
     * Kept as a field so onDestroy can unregister the receiver if the first update never arrived.
     */
    private BroadcastReceiver inboxUpdatedReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        setTitle(getString(R.string.chats));

        listConversations = findViewById(R.id.listConversation);
        conversationsArrayAdapter = new ConversationsArrayAdapter(this);
        listConversations.setAdapter(conversationsArrayAdapter);
        listConversations.setOnItemClickListener(conversationsArrayAdapter);

        // Stopped by the receiver below once the update broadcast comes in.
        startAnimation();
        // The adapter stays empty until the receiver below calls refreshList.
        ChatUpdater.Companion.startActionUpdateChat(this);
        // The receiver removes itself on the first "INBOX_UPDATED_MESSAGES" broadcast, so only the
        // first update after onCreate stops the animation and refreshes; later refreshes come from
        // push handling or returning from a chat. Leaving the inbox before it arrives unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(inboxUpdatedReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(Inbox.this).unregisterReceiver(this);
                stopAnimation();
                refreshList();
            }
        }, new IntentFilter("INBOX_UPDATED_MESSAGES"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ((TextView) findViewById(R.id.areYouGuideLabelTop)).setText(R.string.youHaveNotSentMessage);
        ((TextView) findViewById(R.id.firstString)).setText(R.string.checkinVenue);
        ((TextView) findViewById(R.id.secondString)).setText(R.string.findBuddy);
        ((TextView) findViewById(R.id.thirdString)).setText(R.string.sendMessage);
        ((TextView) findViewById(R.id.areYouGuideLabelBottom)).setText(R.string.stopTravelingAlone);

        // The empty-state button only closes the inbox, returning to the screen that opened it.
        findViewById(R.id.findVenue).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
    }

    @Override protected void onDestroy() {
        // Needed when the activity is left before the update broadcast arrives, because the
        // receiver has not yet unregistered itself.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inboxUpdatedReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the adapter from cache: it collects one Conversation per sender with a readable
     * message file, sorts them by last message time and toggles between the list and the empty
     * view.
     */
    private void refreshList() {
        // Rows are collected here first so they can be sorted before any reaches the adapter.
        Vector<Conversation> listConversation = new Vector<>();
        try {
            // The catch below lets execution continue, so if reading fails partway, the
            // conversations already collected are still sorted and shown.
            conversationsArrayAdapter.clear();

            // If the sender id file is missing, the method returns before the visibility step, so
            // the list and empty view keep their current state.
            ArrayNode senders = (ArrayNode) FileManager.readJsonFromFileInCache("messages/sendersIdMessages");
            if (senders == null)
                return;
            for (int i = 0; i < senders.size(); i++) {
                String senderId = senders.get(i).asText();
                // A sender without a message file is skipped and gets no row.
                ArrayNode senderMessages = (ArrayNode) FileManager.readJsonFromFileInCache(
                        "messages/messagesForSenderId" + senderId);
                if (senderMessages != null) {
                    String lastMessage = "";
                    // Starting at 0 means a message is picked only if its "now" is above 0; if
                    // none is, the row shows an empty text and time 0.
                    long maxDate = 0;
                    for (int j = 0; j < senderMessages.size(); j++) {
                        JsonNode message = senderMessages.get(j);
                        // A missing or non-numeric "now" throws, and the catch at the end stops
                        // the whole loop, not just this sender.
                        long messageTime = Long.parseLong(message.get("now").asText());
                        // Keeps the text of the latest message; for times 100, 300 and 200 the
                        // text of the 300 message wins and maxDate ends at 300.
                        if (messageTime > maxDate) {
                            maxDate = messageTime;
                            String messageJson = message.get("payload").toString();
                            // The payload is serialized and parsed again; path("text") yields an
                            // empty string when the payload has no "text".
                            JsonNode payload = Constants.objectMapper.readTree(messageJson);
                            lastMessage = payload.path("text").asText();
                        }
                    }
                    SqliteStorage sqliteStorage = SqliteStorage.getInstance();
                    // The stored profile becomes the row's sender node, which getView reads for
                    // the nick, the sharing flag and the picture.
                    JsonNode info = sqliteStorage.getUserInfo(senderId).json;

                    listConversation.add(new Conversation(info, null, lastMessage, maxDate, senderId));
                }
            }
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }

        // newest conversation first
        Collections.sort(listConversation, new Comparator<Conversation>() {
            // Returns 1 when the first is older, so larger times sort first: times 50 and 80 give
            // 80 then 50, and equal times keep their order because Collections.sort is stable.
            @Override public int compare(Conversation conversation, Conversation other) {
                return conversation.timeLastMessage < other.timeLastMessage ?
                        1 : (conversation.timeLastMessage > other.timeLastMessage ? -1 : 0);
            }
        });

        for (int index = 0; index < listConversation.size(); index++)
            conversationsArrayAdapter.add(listConversation.get(index));

        try {
            // Shows the list when at least one row was added, otherwise the empty-state panel.
            if (conversationsArrayAdapter.getCount() > 0) {
                listConversations.setVisibility(View.VISIBLE);
                findViewById(R.id.content_my_providers_empty).setVisibility(View.GONE);
            } else {
                listConversations.setVisibility(View.GONE);
                findViewById(R.id.content_my_providers_empty).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code except 12 rebuilds the list, including results from the Chat opened by a
        // row tap.
        if (resultCode != 12) {
            refreshList();
        }
    }

    /**
     * Only delegates, so push handling is the same as in BaseActivity and the list refresh happens
     * in afterPushHandle.
     */
    @Override protected void handlePushMessage(ObjectNode jsonNotification) {
        super.handlePushMessage(jsonNotification);
    }

    @Override protected void afterPushHandle() {
        // Rebuilds the list from cache after BaseActivity has handled a push message.
        refreshList();
    }

    private class ConversationsArrayAdapter extends ArrayAdapter<Conversation>
            implements AdapterView.OnItemClickListener {
        private final LayoutInflater inflater;

        /**
         * Opens Chat for the tapped sender with request code 123, so its result comes back through
         * onActivityResult.
         */
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Conversation conversazione = getItem(i);
            if (conversazione != null) {
                Intent intent = new Intent(Inbox.this, Chat.class);
                intent.putExtra("senderId", conversazione.senderId);
                startActivityForResult(intent, 123);
            }
        }

        ConversationsArrayAdapter(Context context) {
            // Resource id 0 is never used because getView inflates its own row layout.
            super(context, 0, new Vector<Conversation>());
            inflater = (LayoutInflater) Inbox.this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        @NonNull @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A new row gets its child views looked up once and kept in a ViewHolder tag; recycled
            // rows reuse that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.conversation_row, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.userPicture = convertView.findViewById(R.id.userPicture);
                viewHolder.userPicture.setImageResource(R.drawable.user);
                viewHolder.sender = convertView.findViewById(R.id.sender);
                viewHolder.textLastMessage = convertView.findViewById(R.id.textLastMessage);
                viewHolder.timeLastMessage = convertView.findViewById(R.id.timeLastMessage);
                convertView.setTag(viewHolder);
            }

            Conversation conversation = getItem(position);
            if (conversation != null) {
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();

                // A missing or empty "publicNick" gives an empty string, so the row shows the
                // anonymous label.
                String senderName = conversation.sender.path("publicNick").asText();
                if (senderName.length() == 0)
                    senderName = getString(R.string.anonymous);
                viewHolder.sender.setText(senderName);
                viewHolder.textLastMessage.setText(conversation.textLastMessage);

                // The stored time is multiplied by 1000, so it is treated as seconds; a value of
                // 3600 becomes 3,600,000 milliseconds.
                long last = conversation.timeLastMessage * 1000;
                long now = System.currentTimeMillis();
                // With a minimum resolution of a day, the label is in whole days, such as
                // "Yesterday" or "2 days ago", never in hours or minutes.
                String relativeTime = DateUtils.getRelativeTimeSpanString(last, now, DateUtils.DAY_IN_MILLIS).toString();
                viewHolder.timeLastMessage.setText(relativeTime);

                // The real picture loads only when the sender allows sharing and is a JSON object;
                // otherwise the default is set again, because a recycled row may still show
                // another sender's picture.
                boolean sharePhotoAndName = conversation.sender.path("sharePhotoAndName").asBoolean();
                if (sharePhotoAndName && conversation.sender != null && conversation.sender.isObject()) {
                    String pictureUser = LoginManager.getProfilePictureUrlFromUserInfo((ObjectNode) conversation.sender);
                    VolleySingleton.getInstance().loadInto(pictureUser, viewHolder.userPicture, R.drawable.user);
                } else
                    viewHolder.userPicture.setImageResource(R.drawable.user);
            }
            return convertView;
        }

        private class ViewHolder {
            CircleStandardImageView userPicture;
            TextView textLastMessage, timeLastMessage, sender;
        }
    }

    /**
     * Plain row model; timeLastMessage is the highest "now" found for the sender and drives both
     * the sort order and the relative time label.
     */
    static class Conversation {
        String textLastMessage, picture, senderId;
        long timeLastMessage;
        JsonNode sender;

        Conversation(JsonNode sender, String picture, String text, long timeLastMessage, String senderId) {
            this.sender = sender;
            this.textLastMessage = text;
            this.timeLastMessage = timeLastMessage;
            this.picture = picture;
            this.senderId = senderId;
        }
    }
}
