/*
 * Stand-in for the Play services GoogleSignInAccount: Google sign-in needs Play services,
 * which don't exist here, so no account can ever be had.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
