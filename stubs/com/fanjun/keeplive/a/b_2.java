// Stand-in for the keep-alive library's notification click handler.
package com.fanjun.keeplive.a;

import android.content.Context;
import android.content.Intent;

public interface b_2 {
    void a(Context context, Intent intent);
}
