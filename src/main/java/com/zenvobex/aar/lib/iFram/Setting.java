/*
 * Thin wrappers over the default SharedPreferences: SaveBooleanSetting writes synchronously with
 * commit, and getSetting reads a string and gives an empty string when the key is absent.
 */
package com.zenvobex.aar.lib.iFram;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings kept in the app's default SharedPreferences.
 */
public class Setting {

    public static void SaveBooleanSetting(Context context, String Key, boolean Value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Key, Value).commit();
    }

    public static String getSetting(Context context, String Key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(Key, "");
    }
}
