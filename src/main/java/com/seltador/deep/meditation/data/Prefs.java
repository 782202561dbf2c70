/*
 * Stores and reads typed values in the app's single private SharedPreferences file. init must run
 * first with a Context; until then, every method throws NullPointerException when it asks the null
 * context for the file. put and get choose the SharedPreferences call from the runtime type of the
 * value or of the default.
 */
package com.seltador.deep.meditation.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * Writes with apply, so later reads see the change at once while it reaches disk in the
     * background. Types outside the five handled ones are logged and stored as their toString
     * text; null data also falls through to that branch and throws on toString.
     */
    public static void put(String key, Object data) {

        SharedPreferences sp = appContext.getSharedPreferences(
                "com.seltador.deep.meditation", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();

        if (data instanceof String) {
            editor.putString(key, (String) data);
        }
        else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        }
        else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        }
        else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        }
        else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        }
        else {
            Logger.logError("SPUtil", "invalid put data: " + data.toString());
            editor.putString(key, data.toString());
        }
        editor.apply();

    }

    public static boolean contains(String key) {
        SharedPreferences sp = appContext.getSharedPreferences(
                "com.seltador.deep.meditation", Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    /**
     * The default's type picks the getter, so get("curAudioID", -1) returns an Integer. A default
     * of any other type, or null, returns null. A key stored as a different type makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object get(String key, Object defData) {
        SharedPreferences sp = appContext.getSharedPreferences(
                "com.seltador.deep.meditation", Context.MODE_PRIVATE);
        if (defData instanceof String) {
            return sp.getString(key, (String) defData);
        }
        else if (defData instanceof Integer) {
            return sp.getInt(key, (Integer) defData);
        }
        else if (defData instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defData);
        }
        else if (defData instanceof Float) {
            return sp.getFloat(key, (Float) defData);
        }
        else if (defData instanceof Long) {
            return sp.getLong(key, (Long) defData);
        }
        return null;
    }

    /**
     * The stored boolean, false when there is none.
     */
    public static boolean getBoolean(String key) {
        return (Boolean) get(key, false);
    }

}
