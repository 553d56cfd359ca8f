/*
 * Stand-in for the Facebook SDK CallbackManager: the Facebook SDK needs Facebook's app and
 * servers, which don't exist here, so no Facebook account can ever be had.
 * No Facebook screen is ever started, so no result is ever its own.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
