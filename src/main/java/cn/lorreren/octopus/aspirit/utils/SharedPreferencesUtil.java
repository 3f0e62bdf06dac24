/*
 * Wraps the private preferences file named "octopus": string reads that fall back to a default,
 * and string writes.
 */
package cn.lorreren.octopus.aspirit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values.
 */
public class SharedPreferencesUtil {
    private SharedPreferences preferences;

    public SharedPreferencesUtil(Context context) {
        preferences = context.getSharedPreferences("octopus", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getString right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }
}
