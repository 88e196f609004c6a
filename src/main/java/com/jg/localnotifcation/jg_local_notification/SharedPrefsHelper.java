/*
 * Reads and writes boolean flags in the app-private "MY_SHARED_PREF" preferences file; getFlag
 * returns false for a key never set.
 */
package com.jg.localnotifcation.jg_local_notification;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
    public static boolean getFlag(final Context context, final String key) {
        final SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, false);
    }

    public static void setFlag(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply writes to disk asynchronously, but getFlag sees the new value immediately.
        editor.apply();
    }

}
