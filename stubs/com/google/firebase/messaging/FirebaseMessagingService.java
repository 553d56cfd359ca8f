/*
 * Stand-in for Firebase Cloud Messaging's service: Firebase needs Google's servers and Play
 * services, which don't exist here, and the served Firebase versions are androidx-based and don't
 * fit the support library the app uses.
 * A plain Service; no message ever arrives, so onMessageReceived() only runs when called.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
