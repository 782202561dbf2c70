// Stand-in for the Glide-internal tree-node type that n's inner class implements; it has no
// members that the code calls.
package com.bumptech.glide.d;

public interface l {
}
