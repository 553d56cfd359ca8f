/*
 * Stand-in for the Play services ConnectionResult: Play services don't exist here (and
 * the served versions are androidx-based).
 * No connection is ever tried, so none is made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
