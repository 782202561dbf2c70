/*
 * Two unrelated helpers: one counts days since the app was installed, the other recolours a
 * NumberPicker's selection divider.
 */
package com.seltador.deep.meditation.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.NumberPicker;

public class AppUtil {

    private static long appStartMillis = System.currentTimeMillis();

    public static int daysSinceInstall(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns whole days since first install plus one. An install 36 hours ago gives 1
            // full day and returns 2; the first day returns 1, as does any lookup failure.
            long since = (System.currentTimeMillis() - packageInfo.firstInstallTime) / (24*3600*1000);
            return (int) (since + 1);
        } catch (Exception e) {
            return 1;
        }
    }

    public static void setPickerDividerColor(NumberPicker picker, String color) {
        if (color == null || color.equals("")) color = "#000000";

        // Finds the private field "mSelectionDivider" by reflection and replaces its drawable; if
        // the field is absent, nothing changes. A null or empty colour means black. A string that
        // Color.parseColor rejects throws IllegalArgumentException, which is printed and leaves
        // the divider as it was.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(color) );
                    pf.set(picker, colorDrawable);

                } catch (IllegalArgumentException | Resources.NotFoundException | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

}
