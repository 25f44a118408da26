package com.velvetec.network;

import android.support.v4.content.LocalBroadcastManager;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application Robolectric makes for each test in place of TCClient. Each test is a new start
 * of the app, but the library singletons are static and outlive it, so they are made anew.
 */
public class TestTCClient extends TCClient {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
    }
}
