/*
 * Thin wrappers over Firebase Analytics; each packs its arguments into a Bundle under fixed keys
 * and logs one named event. The FirebaseAnalytics instance is a static set only by the
 * constructor, so every static logger silently does nothing until some code has constructed an
 * Analytics once with a Context. Constructing it again reinitialises Firebase and replaces the
 * instance.
 */
package com.seltador.deep.meditation.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    /**
     * Null until the first constructor call; every logging method checks it before building a
     * Bundle.
     */
    private static FirebaseAnalytics analytics;

    public Analytics(Context context) {

        initFirebase(context);

    }

    /**
     * Reports the duration as a bucket, not the raw value. For example, 2500 fails the 1000 and
     * 2000 tests and logs "<3s"; 5000 logs ">=5s"; any value below 1000, negative ones included,
     * logs "<1s".
     */
    public static void logWallpaperCost(long timeCost) {
        String str = "";
        if (timeCost < 1000) {
            str = "<1s";
        } else if (timeCost < 2000) {
            str = "<2s";
        } else if (timeCost < 3000) {
            str = "<3s";
        } else if (timeCost < 5000) {
            str = "<5s";
        } else str = ">=5s";
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("time", str);
            analytics.logEvent("WallpaperCost", bundle);
        }
    }

    private void initFirebase(Context context) {
        // Initialises the default FirebaseApp before getting the analytics instance from the same
        // context.
        FirebaseApp.initializeApp(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logTimerSet(String time) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("time", time);
            analytics.logEvent("TimerSet", bundle);
        }
    }

    /**
     * Unlike the other events, the duration goes in as a long, so it stays numeric.
     */
    public static void logTimed(String label, long ms) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            bundle.putLong("time", ms);
            analytics.logEvent("Timed", bundle);
        }
    }

    /**
     * The label is logged as given; the startup screen passes an empty string.
     */
    public static void logViewShow(String viewName, String label) {
        if (analytics != null ) {
            Bundle bundle = new Bundle();
            bundle.putString("viewName", viewName);
            bundle.putString("label", label);
            analytics.logEvent("ViewShow", bundle);
        }
    }

    public static void logAudioAction(String action, String soundType, String soundTitle) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("soundType", soundType);
            bundle.putString("soundTitle", soundTitle);
            analytics.logEvent("AudioAction", bundle);
        }
    }

    public static void logViewClick(String viewName, String label) {
        if (analytics != null) {
            Bundle bundle = new Bundle();

            bundle.putString("viewName", viewName);
            bundle.putString("label", label);
            analytics.logEvent("ViewClick", bundle);
        }
    }

    public static void logPlayTime(String time, String soundTitle) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("time", time);
            bundle.putString("title", soundTitle);
            analytics.logEvent("PlayTime", bundle);
        }
    }

    public static void logTimeCost(String time, String title) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("time",time);
            bundle.putString("title",title);
            analytics.logEvent("TimeCost", bundle);
        }
    }


    /**
     * The error kind goes under the key "action" and the text under "msg", in an event named
     * "Err".
     */
    public static void logError(String type, String content) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("action",type);
            bundle.putString("msg", content);
            analytics.logEvent("Err", bundle);
        }
    }

    /**
     * label may be null; the remote and cached config paths pass null.
     */
    public static void logLoadConfig(String action, String label) {
        if (analytics != null ) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            analytics.logEvent("LoadCfg", bundle);
        }
    }

    public static void logRateUs(String action, String label) {
        if (analytics != null ) {
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("label", label);
            analytics.logEvent("RateUs", bundle);
        }
    }

}
