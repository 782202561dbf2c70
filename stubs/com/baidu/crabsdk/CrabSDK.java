// Stand-in for the CrabSDK crash reporter (a crash-report service that is not rebuilt here): it
// records nothing.
package com.baidu.crabsdk;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

public class CrabSDK {
    /**
     * Installs no crash handler here, unlike the real SDK.
     */
    public static void init(Context context, String appKey) {
    }

    public static void openNativeCrashHandler() {
    }

    public static void setChannel(String channel) {
    }

    public static void behaviorRecordEvent(MotionEvent event, Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
