package com.evverex.hire.localguide.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.evverex.hire.localguide.library.MyLogcat;
import com.evverex.hire.localguide.rapi.Rapi;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "Firebase Push Service";

    /**
     * Called if InstanceID token is updated, including when the token is initially generated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        MyLogcat.d(TAG, "Refreshed token: " + refreshedToken);

        // Forwarded on every refresh, including the first generation, so the server hears about
        // each new token for this install.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the app server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Rapi.sendPushToken(token);
    }
}
