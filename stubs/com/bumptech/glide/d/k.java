// Stand-in for the Glide-internal retriever of n: one instance; a(FragmentManager) gives the n held
// in that fragment manager under a tag, adding one there if there is none.
package com.bumptech.glide.d;

import android.support.v4.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

public class k {
    static final String TAG = "com.bumptech.glide.manager";
    private static final k instance = new k();
    // Added but not yet attached: the commit runs later, and until then the tag finds nothing.
    private final Map<FragmentManager, n> pending = new WeakHashMap<>();

    public static k a() {
        return instance;
    }

    public n a(FragmentManager fragmentManager) {
        n current = (n) fragmentManager.findFragmentByTag(TAG);
        if (current != null) {
            pending.remove(fragmentManager);
            return current;
        }
        current = pending.get(fragmentManager);
        if (current == null) {
            current = new n();
            pending.put(fragmentManager, current);
            fragmentManager.beginTransaction().add(current, TAG).commitAllowingStateLoss();
        }
        return current;
    }
}
