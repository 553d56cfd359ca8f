/*
 * Saves itself and its application context in static fields in onCreate, so code without a Context
 * can call getAppContext, getApplication and getBroadcastManager; before onCreate runs, the first
 * two return null. onCreate also initializes the Facebook SDK, activates app event logging and
 * sets up Stetho.
 */
package com.evverex.hire.localguide;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.evverex.hire.localguide.library.InitStetho;

public class MyApplication extends MultiDexApplication {
    private static Context context;
    private static MyApplication application = null;
    public boolean appDeath = false;

    @Override public void onCreate() {
        super.onCreate();
        MyApplication.context = getApplicationContext();
        MyApplication.application = this;

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        InitStetho.initStetho(this);
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }

    public static MyApplication getApplication() {
        return MyApplication.application;
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so that classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }
}
