/*
 * Empties the saved list of scheduled notifications. Writing null for a key removes it from the
 * preferences, and any exception is printed and swallowed, so callers never see a failure.
 */
package com.alvevo.howzatfantasy.audience;

import android.content.Context;
import android.content.SharedPreferences;

public class ScheduledNotificationsClearer {

    /**
     * Clears the scheduled local notifications kept in the "scheduled_notifications" preferences.
     */

    static public void clearScheduledNotifications(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("scheduled_notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("scheduled_notifications", null);
            // apply changes the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
