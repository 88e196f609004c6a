/*
 * Preference key under which SharedPrefsHelper records that a notification was dismissed.
 */
package com.jg.localnotifcation.jg_local_notification;

public class NotificationConstants {
    public static String dismissedAction = "push_notification_dismissed";
}
