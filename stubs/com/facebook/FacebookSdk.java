// Stand-in for the Facebook SDK's start-up (a service that is not rebuilt here).
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
