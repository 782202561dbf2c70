package com.bumptech.glide.d;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.HashSet;

public class n extends android.support.v4.app.Fragment {
    private final com.bumptech.glide.d.a_2 b;
    private final l c = new n.a_2();
    /**
     * Holds the instances that registered with this one through a(n); entries are removed again in
     * b(n) from their onDetach().
     */
    private final HashSet<n> d = new HashSet<>();
    private n e;
    private com.bumptech.glide.RequestManager a;

    public n() {
        this(new com.bumptech.glide.d.a_2());
    }

    @SuppressLint({"ValidFragment"})
    public n(com.bumptech.glide.d.a_2 lifecycle) {
        this.b = lifecycle;
    }

    private void a(n child) {
        this.d.add(child);
    }

    private void b(n child) {
        this.d.remove(child);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // register with the fragment that k hands out for this activity's fragment manager
        this.e = k.a().a(this.getActivity().getSupportFragmentManager());
        // k can hand back this very instance, and it must not be added to its own set.
        if (this.e != this) {
            this.e.a(this);
        }

    }

    public void a(com.bumptech.glide.RequestManager requestManager) {
        this.a = requestManager;
    }

    public com.bumptech.glide.RequestManager ad() {
        return this.a;
    }

    public l ae() {
        return this.c;
    }

    com.bumptech.glide.d.a_2 c() {
        return this.b;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // e is null if onAttach(Activity) never ran. Clearing it makes a second call do nothing.
        if (this.e != null) {
            this.e.b(this);
            this.e = null;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        this.b.a();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.b.b();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // a stays null until a(j) has been called.
        if (this.a != null) {
            this.a.onLowMemory();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.b.c();
    }

    private class a_2 implements l {
        private a_2() {
        }
    }
}
