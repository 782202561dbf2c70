// Stand-in for the Glide-internal lifecycle that n drives: a() started, b() stopped, c()
// destroyed.
package com.bumptech.glide.d;

public class a_2 {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
