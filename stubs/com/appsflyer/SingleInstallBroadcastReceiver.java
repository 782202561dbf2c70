// Stand-in for AppsFlyer's install-referrer receiver (a service that is not rebuilt here): each
// broadcast goes to Logcat with its referrer.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SingleInstallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("AppsFlyerLib", "referrer " + intent.getStringExtra("referrer"));
    }
}
