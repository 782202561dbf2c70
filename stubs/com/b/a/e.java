// Stand-in for a status-bar helper (it tints the device's status bar, which is not rebuilt here).
package com.b.a;

import android.app.Activity;

public class e {
    public static e a(Activity activity) {
        return new e();
    }

    public void a() {
    }
}
