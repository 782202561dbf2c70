/*
 * Static wrappers around android.util.Log under one tag. Each appends frame 3 of the current
 * thread's stack, so the line shows where it was logged from; calling through another helper would
 * shift which frame that is.
 */
package com.seltador.deep.meditation.data;

import android.util.Log;

public class Logger {
    private Logger() { }

    public static void logInfo() {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        assert stes.length >= 4;
        Log.i("Deep Calm", " at " + stes[3].toString());
    }

    public static void logInfo(String msg) {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        assert stes.length >= 4;
        Log.i("Deep Calm", msg + " at " + stes[3].toString());
    }

    /**
     * The title and message are joined with a space before the caller frame.
     */
    public static void logError(String title, String msg) {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        assert stes.length >= 4;
        Log.e("Deep Calm", title + " " + msg + " at " + stes[3].toString());
    }

    public static void logError(String msg) {
        StackTraceElement[] stes = Thread.currentThread().getStackTrace();
        assert stes.length >= 4;
        Log.e("Deep Calm", msg + " at " + stes[3].toString());
    }


}
