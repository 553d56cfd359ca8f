/*
 * Stand-in for the Facebook SDK entry point: the Facebook SDK needs Facebook's app and
 * servers, which don't exist here, so no Facebook account can ever be had.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
