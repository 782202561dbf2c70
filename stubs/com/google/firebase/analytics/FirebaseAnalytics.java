// Stand-in for Firebase Analytics (an analytics service that is not rebuilt here): each event goes
// to Logcat with its name and values.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * A null Bundle throws here, though Firebase Analytics accepts null params.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", text.toString());
    }
}
