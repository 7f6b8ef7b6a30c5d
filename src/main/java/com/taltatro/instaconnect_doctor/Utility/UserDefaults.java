package com.taltatro.instaconnect_doctor.Utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small key-value store for strings and booleans.
 */
public class UserDefaults {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    public static void set(Object value, String key, Context context) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    // Returns the stored value, or defaultValue when the key was never set.
    public static Object get(String key, Context context, Object defaultValue) {
        Object value = preferences(context).getAll().get(key);
        return value != null ? value : defaultValue;
    }
}
