// Stand-in for the keep-alive library's foreground notification settings: title, text, icon and
// click handler.
package com.fanjun.keeplive.a;

public class a_2 {
    public final String title;
    public final int iconRes;

    public a_2(String title, String text, int iconRes, b_2 clickListener) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
