/*
 * Stand-in for the Play services GoogleSignInApi: Google sign-in needs Play services,
 * which don't exist here, so no account can ever be had.
 * The sign-in intent names Play services, so nothing answers it, and every result is "cancelled".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null);
    }

    /**
     * Nobody is signed in, so there is nothing to sign out.
     */
    public void signOut(GoogleApiClient client) {
    }
}
