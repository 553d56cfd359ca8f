/*
 * Stand-in for the Play services Ads AdRequest: there is no ad service here and the served Ads
 * versions are androidx-based.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
