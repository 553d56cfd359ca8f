/*
 * Stand-in for the Facebook SDK FacebookCallback: the Facebook SDK needs Facebook's app and
 * servers, which don't exist here, so no Facebook account can ever be had.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
