package com.evverex.hire.localguide;

/**
 * Build constants; the Maven build has no generated BuildConfig, so it is written here.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
