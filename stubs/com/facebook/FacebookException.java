/*
 * Stand-in for the Facebook SDK FacebookException: the Facebook SDK needs Facebook's app and
 * servers, which don't exist here, so no Facebook account can ever be had.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
