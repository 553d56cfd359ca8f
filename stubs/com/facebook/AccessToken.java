/*
 * Stand-in for the Facebook SDK AccessToken: the Facebook SDK needs Facebook's app and
 * servers, which don't exist here, so no Facebook account can ever be had.
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /**
     * Nobody is ever logged in to Facebook here.
     */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }
}
