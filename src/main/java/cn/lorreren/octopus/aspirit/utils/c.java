package cn.lorreren.octopus.aspirit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved values.
 */
public class c {
    private SharedPreferences preferences;

    public c(Context context) {
        preferences = context.getSharedPreferences("octopus", Context.MODE_PRIVATE);
    }

    public String b(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void a(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
