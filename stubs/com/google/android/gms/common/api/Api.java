/*
 * Stand-in for the Play services Api token: Play services don't exist here (and
 * the served versions are androidx-based). Only names an API for GoogleApiClient.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
