// Stand-in for Facebook's app-event logger (a service that is not rebuilt here): each event goes to
// Logcat with its name and values.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * A null Bundle throws here, though Facebook's logEvent accepts null parameters.
     */
    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder text = new StringBuilder(eventName);
        for (String key : parameters.keySet()) {
            text.append(' ').append(key).append('=').append(parameters.get(key));
        }
        Log.i("AppEventsLogger", text.toString());
    }
}
