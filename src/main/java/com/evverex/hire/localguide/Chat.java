/*
 * Shows a one-to-one conversation with the user whose id arrives in the senderId extra. The
 * conversation is held as a Jackson array in the messages field, loaded from a per-sender cache
 * file, and refresh() rebuilds every adapter row from it through getMessageFromJson. Sending works
 * in three steps: it appends a pending JSON entry and shows it, posts the text on a worker thread,
 * and on success replaces messages with the server's returned array, rewrites the cache and
 * refreshes; a failed send is flagged so a tap offers a retry. Push messages for this inbox,
 * ChatUpdater broadcasts and onResume also reload messages and refresh. Header details come from
 * SQLite, from a fixed travelbot case, or from a remote lookup on a worker thread.
 */
package com.evverex.hire.localguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.arrayAdapters.CircleStandardImageView;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.businessLogic.UserManager;
import com.evverex.hire.localguide.businessLogic.UserModel;
import com.evverex.hire.localguide.groupChat.ChatArrayAdapter;
import com.evverex.hire.localguide.groupChat.Message;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.library.Constants;
import com.evverex.hire.localguide.library.FileManager;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.library.SqliteStorage;
import com.evverex.hire.localguide.moreSnackBar.GuideMoreSnackbar;
import com.evverex.hire.localguide.rapi.Rapi;
import com.evverex.hire.localguide.rapi.VolleySingleton;

import java.util.Vector;

import me.grantland.widget.AutofitTextView;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Chat activity with a single sender
 */
public class Chat extends BaseActivity {
    private static final String TAG = "Chat";
    private EditText messageEditText;
    private ChatArrayAdapter arrayAdapter;
    /**
     * Forwarded with every post to the inbox; stays null when the intent carries no idCategory
     * extra.
     */
    private String idCategory = null;
    private String senderId;
    /**
     * The single list that refresh renders. It is replaced wholesale by cache reads, by server
     * replies after a send or retry, and by push reloads, so rows are only as current as the last
     * replacement followed by a refresh.
     */
    protected ArrayNode messages;
    private SqliteStorage.UserInfo senderInfo;
    /**
     * Copied into senderImage of every Message built by getMessageFromJson. It is null until
     * sender info is found, so rows built before the remote lookup finishes carry null.
     */
    private String pictureUserUrl;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver inboxUpdatedReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        // Keeps the soft keyboard closed when the chat opens, even though the screen has an input
        // field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.show();
        }

        // Placeholder header using the anonymous type "0"; the branches below overwrite it once
        // the sender is known.
        CircleStandardImageView guideIcon = findViewById(R.id.guideIcon);
        guideIcon.setImageBitmap(UserModel.getDefaultUserPicture("0"));
        TextView guideTitle = findViewById(R.id.guideTitle);
        guideTitle.setText(getString(R.string.anonymous));
        final TextView guideType = findViewById(R.id.guideType);
        guideType.setText(UserModel.getLabelForType("0"));
        final AutofitTextView guideEmail = findViewById(R.id.guideEmail);

        try {
            Intent intent = getIntent();
            idCategory = intent.getStringExtra("idCategory");
            senderId = intent.getStringExtra("senderId");

            // The same relative cache path is read here, in onResume and in the broadcast
            // receiver, and written after each successful send, retry or push reload, so all of
            // them share one file per sender.
            JsonNode messagesTmp = FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + senderId);

            // A missing file (null) or any non-array JSON falls back to an empty array, so later
            // add calls and refresh have a list to work on.
            if (messagesTmp!=null && messagesTmp.isArray()) {
                messages = (ArrayNode) messagesTmp;
            }
            else {
                messages = Constants.objectMapper.createArrayNode();
            }

            // TRY RETRIEVE senderInfo FROM LOCAL STORAGE
            final int userType;
            // The local database is tried first, so a known sender needs no network call.
            senderInfo = SqliteStorage.getInstance().getUserInfo(senderId);

            if (senderInfo!=null) {
                String publicNick = senderInfo.publicNick;
                // An empty nickname is shown as the localized anonymous label in both the title
                // and the header.
                if (publicNick.length()==0) {
                    publicNick = getString(R.string.anonymous);
                }
                setTitle(getString(R.string.chatWith, publicNick));
                guideTitle.setText(publicNick);
                guideEmail.setText("");

                pictureUserUrl = senderInfo.pictureUrl;
                userType = senderInfo.userType;
                // The default picture for the sender's type is passed as the fallback image for
                // the URL load.
                VolleySingleton.getInstance().loadInto(pictureUserUrl, guideIcon, UserModel.getDefaultUserPicture("" + userType));
            }
            else if (senderId.equals(getString(R.string.travelbotSenderId))) {
                String publicNick = UserModel.getLabelForTravelbot();
                setTitle(getString(R.string.chatWith, publicNick));
                guideTitle.setText(publicNick);
                guideEmail.setText(getString(R.string.supportEmail));
                guideIcon.setImageResource(R.drawable.travelbot);
                guideType.setVisibility(View.GONE);
            }
            else {
                // The remote lookup runs off the main thread. Its result is written to senderInfo
                // there, and all view changes are posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // TRY RETRIEVE senderInfo FROM REMOTE
                        senderInfo = UserManager.getUserInfo(senderId);
                        if (senderInfo != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String publicNick = senderInfo.publicNick;
                                    if (publicNick.length() == 0) {
                                        publicNick = getString(R.string.anonymous);
                                    }
                                    setTitle(getString(R.string.chatWith, publicNick));
                                    guideTitle.setText(publicNick);
                                    guideEmail.setText("");

                                    pictureUserUrl = senderInfo.pictureUrl;
                                    final int userType = senderInfo.userType;
                                    // Type 4 is handled like the travelbot branch above: the
                                    // bundled drawable is used instead of loading the picture URL.
                                    if (userType!=4) {  // not the travelbot
                                        VolleySingleton.getInstance().loadInto(pictureUserUrl, guideIcon, UserModel.getDefaultUserPicture("" + userType));
                                    }
                                    else {
                                        guideIcon.setImageResource(R.drawable.travelbot);
                                    }
                                    guideType.setText(UserModel.getLabelForType("" + userType));

                                    // arrayAdapter is assigned later in onCreate, but this
                                    // runnable is posted from a worker thread to the main queue,
                                    // so it runs only after onCreate has returned and the adapter
                                    // exists.
                                    arrayAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        catch (Exception e) {
            // Any failure while reading extras or loading data is only logged, and the activity
            // continues with the placeholder header. refresh checks messages for null in case this
            // was reached before it was assigned.
            MyLogcat.e(TAG, e.getMessage(), e);
        }

        final View topBar = findViewById(R.id.topbar);
        // Hides the top bar while the keyboard is open, leaving more room for the list and the
        // input.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen)
                    topBar.setVisibility(View.GONE);
                else
                    topBar.setVisibility(View.VISIBLE);
            }
        });

        final ListView chat = findViewById(R.id.chat);
        final Vector<Message> values = new Vector<>();
        arrayAdapter = new ChatArrayAdapter(this, values);
        chat.setAdapter(arrayAdapter);

        // With ALWAYS_SCROLL and stack-from-bottom, each added row keeps the view at the newest
        // message, and a short conversation sits next to the input instead of at the top.
        chat.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        chat.setStackFromBottom(true);

        chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final Message item = arrayAdapter.getItem(position);
                // Only rows flagged errorSync react to a tap. The dialog's cancel listener is
                // empty, so cancelling just closes it.
                if (item.errorSync) {
                    Library.securedAlertOkAnnulla(Chat.this, getString(R.string.doYouWantRetrySend), getString(R.string.retry), getString(R.string.cancel), getString(R.string.errorContactingServer), false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    retrySync(item, position);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }, null);
                }
            }

            // Marks the row pending and redraws it, then re-sends its text on a worker thread.
            // Success replaces messages and the cache with the server copy. The row itself is
            // updated in place rather than rebuilt, so the list shows the server copy only after
            // the next refresh.
            private void retrySync(final Message item, final int position) {
                item.synchronizedWithServer = false;
                arrayAdapter.updateItem(position, item);
                new Thread(new Runnable() {
                    // Starts at -1 so that a null response, or an exception before the response is
                    // parsed, counts as a failure below.
                    int errorCode = -1;
                    @Override
                    public void run() {
                        JsonNode resp= null;
                        try {
                            // item.message holds the serialized payload object, for example
                            // {"text":"hello"}, so path("text") yields "hello"; a payload without
                            // text yields an empty string.
                            JsonNode itemJson = Constants.objectMapper.readTree(item.message);
                            String text = itemJson.path("text").asText();
                            resp = Rapi.postMessageToInbox(senderId, text, idCategory);
                            if (resp != null) {
                                errorCode = resp.path("errorCode").asInt();
                                if (errorCode == 0) {
                                    // The server's data array replaces the whole local list,
                                    // including the message just retried.
                                    messages = (ArrayNode) resp.get("data");
                                    FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);
                                }
                            }
                        }
                        catch (Exception e) {
                        }
                        final JsonNode finalResp = resp;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The row leaves the pending state whatever the outcome; errorSync
                                // alone tells success from failure.
                                item.synchronizedWithServer = true;
                                if (finalResp!=null && errorCode==0) {
                                    item.errorSync = false;
                                }
                                else {
                                    item.errorSync = true;
                                }
                                arrayAdapter.updateItem(position, item);
                            }
                        });
                    }
                }).start();
            }
        });

        messageEditText = findViewById(R.id.message);
        View sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is ignored; text made of spaces is still sent as typed.
                final String message = messageEditText.getText().toString();
                if (message.length()!=0) {
                    // Builds the same shape that getMessageFromJson reads from server messages.
                    // now is in seconds, so 12345678 ms becomes 12345. receiver is the chat
                    // partner, sender is the logged-in user, and synchronizedWithServer false
                    // marks the entry pending.
                    final ObjectNode messageObject = Constants.objectMapper.createObjectNode();
                    ObjectNode payloadObject = Constants.objectMapper.createObjectNode();
                    payloadObject.put("text", message);
                    messageObject.putPOJO("payload", payloadObject);
                    messageObject.put("now", System.currentTimeMillis()/1000L);
                    messageObject.put("receiver", senderId);
                    messageObject.put("sender", LoginManager.getInstance().getUserId());
                    messageObject.put("synchronizedWithServer", false);

                    // Appending to messages as well as to the adapter keeps the pending entry
                    // visible if anything calls refresh before the server replies.
                    messages.add(messageObject);

                    // Cleared before the post starts; the worker uses the captured final text, not
                    // the field.
                    messageEditText.setText("");
                    final Message messageNativeObject = getMessageFromJson(messageObject);
                    arrayAdapter.add(messageNativeObject);

                    new Thread(new Runnable() {
                        int errorCode = -1;
                        @Override
                        public void run() {
                            // The post uses the text captured at click time, so a new message
                            // typed meanwhile does not affect it.
                            JsonNode resp = Rapi.postMessageToInbox(senderId, message, idCategory);
                            if (resp != null) {
                                errorCode = resp.path("errorCode").asInt();
                                if (errorCode == 0) {
                                    messages = (ArrayNode) resp.get("data");
                                    FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On failure, the row at the last position, count - 1, is
                                    // updated because that is where add placed the new message.
                                    // This depends on no other row having been appended after it
                                    // in the meantime.
                                    int i = arrayAdapter.getCount();
                                    messageNativeObject.synchronizedWithServer = true;
                                    if (resp!=null && errorCode==0) {
                                        if (errorCode == 0) {
                                            // On success, refresh rebuilds all rows from the
                                            // server's array, replacing the locally built pending
                                            // row.
                                            refresh();
                                        }
                                    }
                                    else {
                                        messageNativeObject.errorSync = true;
                                        arrayAdapter.updateItem(i - 1, messageNativeObject);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        // First render from whatever onCreate loaded; onResume, which runs after onCreate, reloads
        // the cache and renders again.
        refresh();

        ActionBar ab = getSupportActionBar();
        if (ab!=null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        View moreOption = findViewById(R.id.poiMoreOptions);
        // The more-options menu is only offered for human senders and is hidden for the travelbot.
        if (!senderId.equals(getString(R.string.travelbotSenderId))) {
            moreOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The nickname falls back to anonymous. The empty catch covers senderInfo
                    // still being null when neither SQLite nor the remote lookup has produced it
                    // yet.
                    String publicNick = getString(R.string.anonymous);
                    try {
                        publicNick = senderInfo.publicNick;
                    }
                    catch (Exception e) {}
                    GuideMoreSnackbar.showSnackbarPoiMoreGuide(Chat.this, senderId, publicNick);
                }
            });
        }
        else {
            moreOption.setVisibility(View.GONE);
        }

        // track stats
        new Thread(new Runnable() {
            @Override
            public void run() {
                Rapi.statsTrack("users", senderId);
            }
        }).start();

        // listener for update messages
        LocalBroadcastManager.getInstance(this).registerReceiver(inboxUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String refreshedSenderId = intent.getStringExtra("senderId");
                if (senderId.equals(refreshedSenderId)) {
                    // The receiver unregisters itself on the first matching broadcast, so later
                    // updates for this sender reach the screen only through push handling or
                    // onResume.
                    LocalBroadcastManager.getInstance(Chat.this).unregisterReceiver(this);
                    // the update wrote this sender's messages to the cache file
                    JsonNode messagesTmp = FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + senderId);
                    // If the cache cannot be read as an array, the current messages are kept and
                    // simply re-rendered.
                    if (messagesTmp!=null && messagesTmp.isArray()) {
                        messages = (ArrayNode) messagesTmp;
                    }
                    refresh();
                }
            }
        }, new IntentFilter(ChatUpdater.Companion.getINBOX_UPDATED_MESSAGES_ID()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void handlePushMessage(final ObjectNode data) {
        // asText(null) returns null when the push has no inbox field, so such pushes, and pushes
        // for other conversations, go to the base class.
        String inbox = data.path("inbox").asText(null);
        if (inbox!=null && inbox.equals(senderId)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reloads the full inbox from the server. A null result becomes an empty
                    // array, which is still written to the cache.
                    messages = Rapi.readMessageFromInbox(senderId);
                    if (messages == null) {
                        messages = Constants.objectMapper.createArrayNode();
                    }
                    FileManager.writeJsonToFileInCache(messages, "messages/messagesForSenderId" + senderId);

                    // Collects rows that are pending or failed before refresh clears the adapter.
                    // These are then appended after the server copy so an unsent message stays
                    // visible and retryable.
                    final Vector<Message> messagesToBeSync = new Vector<>();
                    for (int i=0; i<arrayAdapter.getCount(); i++) {
                        Message item = arrayAdapter.getItem(i);
                        if (item!=null) {
                            if (!item.synchronizedWithServer || item.errorSync) {
                                messagesToBeSync.add(item);
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();

                            // re-add not synchronized messages
                            for (int i=0; i<messagesToBeSync.size(); i++) {
                                arrayAdapter.add(messagesToBeSync.get(i));
                            }
                        }
                    });
                }
            }).start();
        }
        else {
            super.handlePushMessage(data);
        }
    }

    /**
     * Clears the adapter and rebuilds every row, in array order, from messages, doing one SQLite
     * lookup per message. Every element must be a JSON object for the cast to succeed.
     */
    private void refresh() {
        arrayAdapter.clear();
        if (messages!=null) {
            for (int i = 0; i < messages.size(); i++) {
                ObjectNode messageJson = (ObjectNode) messages.get(i);
                Message message = getMessageFromJson(messageJson);
                arrayAdapter.add(message);
            }
        }
    }

    /**
     * Needs sender, receiver, now and payload in the entry. Jackson's get returns null for a
     * missing key, so the following asText, asLong or toString call would then throw.
     */
    private Message getMessageFromJson(ObjectNode messageJson) {
        Message message = new Message();
        message.sender = messageJson.get("sender").asText();
        message.receiver = messageJson.get("receiver").asText();
        message.time = messageJson.get("now").asLong();
        // The whole payload object is stored as a JSON string, for example {"text":"hi"};
        // retrySync parses it back to get the text.
        message.message = messageJson.get("payload").toString();
        // Absent means synced, so entries from the server count as delivered and only locally
        // built entries carry false.
        message.synchronizedWithServer = messageJson.path("synchronizedWithServer").asBoolean(true);
        // Every row gets the chat partner's picture URL, including rows for messages the current
        // user sent.
        message.senderImage = pictureUserUrl;

        SqliteStorage.UserInfo senderInfoCurrent = SqliteStorage.getInstance().getUserInfo(message.sender);

        // Type and nickname come from the sender's own SQLite record; an unknown sender gets type
        // "0" and the anonymous label.
        if (senderInfoCurrent !=null) {
            message.senderType = ""+senderInfoCurrent.userType;
            message.senderPublicNick = senderInfoCurrent.publicNick;
        }
        else {
            message.senderType = "0";
            message.senderPublicNick = getString(R.string.anonymous);
        }
        return message;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // The up arrow finishes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the cache on every resume, so data written while the screen was away, for
        // example by ChatUpdater, is shown. A pending entry that is in messages but not yet in the
        // cache drops out until the server reply refreshes the list.
        JsonNode messagesTmp = FileManager.readJsonFromFileInCache("messages/messagesForSenderId" + senderId);

        if (messagesTmp!=null && messagesTmp.isArray()) {
            messages = (ArrayNode) messagesTmp;
        }
        else {
            messages = Constants.objectMapper.createArrayNode();
        }

        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(inboxUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
