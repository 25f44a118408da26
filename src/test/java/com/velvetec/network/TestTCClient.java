package com.velvetec.network;

import android.support.v4.content.LocalBroadcastManager;

import com.velvetec.database.AllQueriesFavoriteRouteClass;
import com.velvetec.tabs.tracking.FavoriteRoutesActivity;

import org.acra.ACRA;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application Robolectric makes for each test in place of TCClient. Each test is a new start
 * of the app, but static fields outlive it, so they are set as a new process would have them.
 */
public class TestTCClient extends TCClient {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        ReflectionHelpers.setStaticField(ACRA.class, "errorReporterSingleton", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FavoriteRoutesActivity.class, "currentListView", 'N');
        ReflectionHelpers.setStaticField(AllQueriesFavoriteRouteClass.class, "helper", null);
        super.onCreate();
    }
}
