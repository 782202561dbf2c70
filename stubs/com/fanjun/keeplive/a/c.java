// Stand-in for the keep-alive library's work callback: a() when the keep-alive work starts, b()
// when it stops.
package com.fanjun.keeplive.a;

public interface c {
    void a();

    void b();
}
