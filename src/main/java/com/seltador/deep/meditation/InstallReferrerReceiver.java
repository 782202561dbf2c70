/*
 * Forwards each install-referrer broadcast it receives to a fresh SingleInstallBroadcastReceiver
 * from the attribution library, with the same context and intent.
 */
package com.seltador.deep.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.SingleInstallBroadcastReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        (new SingleInstallBroadcastReceiver()).onReceive(context, intent);
    }
}
