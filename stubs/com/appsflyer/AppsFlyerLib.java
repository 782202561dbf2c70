// Stand-in for the AppsFlyer attribution SDK (a service that is not rebuilt here): each event goes
// to Logcat with its name and values.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * devKey is ignored here, whereas the real SDK uses it to identify the app.
     */
    public void startTracking(Application application, String devKey) {
        Log.i("AppsFlyerLib", "startTracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyerLib", eventName + " " + eventValues);
    }
}
