// Stand-in for the Firebase SDK's start-up (an analytics service that is not rebuilt here).
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    /**
     * Returns nothing here, whereas Firebase's initializeApp returns a FirebaseApp.
     */
    public static void initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
    }
}
