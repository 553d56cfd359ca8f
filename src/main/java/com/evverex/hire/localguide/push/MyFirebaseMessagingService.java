/*
 * Receives Firebase Cloud Messaging messages and turns data payloads into a local broadcast or,
 * when nothing in the app is listening, into a system notification. A data map is serialized to
 * JSON and broadcast locally under the action "pushReceived". If no receiver takes it, a new
 * thread logs in through LoginManager. On a result of 0 it starts a chat update when "t" is "2",
 * then builds a notification whose tap intent opens StartingSplash with every data field as an
 * extra. A notification payload on its own is only logged.
 */
package com.evverex.hire.localguide.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.StartingSplash;
import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.home.ChatUpdater;
import com.evverex.hire.localguide.library.MyLogcat;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "Firebase Push Service";
    /**
     * Static monitor shared by every instance and background thread, so only one ChatUpdater start
     * runs at a time in this process.
     */
    private static final Object lock = new Object();
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MyLogcat.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // A message with only a notification payload never reaches the broadcast or notification
        // path.
        if (data.size() > 0) {
            sendDataToUi(data);

            MyLogcat.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            MyLogcat.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendDataToUi(Map<String, String> data) {
        Intent intent = new Intent("pushReceived");
        // Each value in the map is a string, so the later getString calls on this object read them
        // back unchanged.
        final JSONObject dataJO = new JSONObject(data);
        intent.putExtra("data", dataJO.toString());
        // No local receiver handled the push: log in and notify from the background
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(intent)) {
            // Login and notification run on a fresh thread, so onMessageReceived returns without
            // waiting for them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int res = LoginManager.getInstance().login();
                    MyLogcat.d(TAG, "senDataToUi " + res);
                    // Any login result other than 0 drops the push: no chat update and no
                    // notification.
                    if (res == 0) {
                        try {
                            // If "t" is missing, getString throws and the catch below logs it.
                            // sendNotification is still called and fails on the same key.
                            if (dataJO.getString("t").equals("2")) {
                                synchronized (lock) {
                                    ChatUpdater.Companion.startActionUpdateChat(getBaseContext());
                                }
                            }
                        } catch (Exception ex) {
                            MyLogcat.e(TAG, ex.getMessage(), ex);
                        }

                        sendNotification(dataJO);
                    }
                }
            }).start();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param dataJO FCM object received.
     */
    private void sendNotification(JSONObject dataJO) {

        try {
            String id = "";
            // "t" and "title" are read with getString, so a missing one ends in the catch and no
            // notification is shown. A missing "message" becomes an empty string through
            // optString.
            String t = dataJO.getString("t");

            String message = dataJO.optString("message");
            String title = dataJO.getString("title");


            // For types "1" and "2" the field that is read ("id" or "inbox") becomes part of the
            // notification id. The push is dropped when that field equals the current user's id.
            // Any other type leaves id empty.
            switch (t) {
                case "1":
                    id = dataJO.optString("id");
                    if (LoginManager.getInstance().getUserId().equals(id))
                        return;
                    break;
                case "2": //Chat
                    id = dataJO.optString("inbox");
                    if (LoginManager.getInstance().getUserId().equals(id)) {
                        return;
                    }
                    break;


            }

            if (message != null) {
                MyLogcat.d(TAG, "message " + message);
                Intent intent = new Intent(this, StartingSplash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //Pass all push data to the activity
                Iterator<String> iter = dataJO.keys();
                // Copies each push field as a string extra, so StartingSplash receives the whole
                // payload.
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = dataJO.getString(key);
                    intent.putExtra(key, value);
                }


                // The same hash of t plus id serves as the request code here and as the
                // notification id below. For example, t "2" with inbox "57" gives
                // "257".hashCode(), so a later push for that inbox replaces the shown notification
                // instead of adding one. FLAG_ONE_SHOT lets the PendingIntent fire only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (t + id).hashCode() /* Request code: the notification's id */, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                notificationManager.notify((t + id).hashCode() /* ID of notification */, notificationBuilder.build());
            }
        } catch (Exception ex) {
            MyLogcat.e(TAG, ex.getMessage(), ex);
        }
    }
}
