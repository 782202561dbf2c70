// Stand-in for the keep-alive library's entry point (it keeps a process alive on a device, which
// is not rebuilt here): it logs the notification it would show.
package com.fanjun.keeplive;

import android.app.Application;
import android.util.Log;

public class a_2 {
    public enum a_3 {ENERGY}

    /**
     * The callback is never called here.
     */
    public static void a(Application application, a_3 mode, com.fanjun.keeplive.a.a_2 notification,
                         com.fanjun.keeplive.a.c callback) {
        Log.i("KeepLive", "start " + mode + " " + notification.title + " " + notification.iconRes);
    }
}
