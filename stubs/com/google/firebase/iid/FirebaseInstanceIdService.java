/*
 * Stand-in for Firebase's FirebaseInstanceIdService (not in any served firebase-iid): Firebase
 * needs Google's servers and Play services, which don't exist here, and the served Firebase
 * versions are androidx-based and don't fit the support library the app uses.
 * A plain Service; nothing here refreshes the token, so onTokenRefresh() only runs when called.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
