/*
 * Process-wide static state shared by the startup screen, the config loader and the player code.
 */
package com.seltador.deep.meditation.data;

import android.graphics.Bitmap;

import com.seltador.deep.meditation.AudioItem;

import java.util.ArrayList;
import java.util.List;

public class AppState {

    public static boolean isPlaying;
    public static boolean isOrganic;

    public static int defaultTimerMinutes = 30;
    public static long elapsedMillis;

    /**
     * Overwritten by loadConfig with the saved id, or -1 when none is saved.
     */
    public static int currentAudioId = 1;
    public static boolean notFirstPlay = true;
    public static Bitmap background;

    public static List<String> tabNames = new ArrayList<>();
    /**
     * One item list per tab, in tabNames order.
     */
    public static ArrayList<ArrayList<AudioItem>> audioGroups = new ArrayList<>();

}
