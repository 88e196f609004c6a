/*
 * Stores and reads int values in one private SharedPreferences file named by PREFS_NAME.
 */
package com.obledex.pods.audiencefcm;

import android.content.Context;

/**
 * Int preferences shared by the app and the audience FCM pod; an unset key reads as 0.
 */
public class AppPrefs {
    private static final String PREFS_NAME = "audience_fcm_prefs";

    public static void setPreferenceInt(Context context, String key, int value) {
        // apply writes to disk asynchronously, but a following getPreferenceInt in the same
        // process already sees the value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int getPreferenceInt(Context context, String key) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key, 0);
    }
}
