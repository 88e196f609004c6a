/*
 * Shared constants for notification ids, the dismissal counter and the accent colour.
 */
package com.alvevo.howzatfantasy.audience;

public class NotificationConfig {
    public static int NOTIFICATION_ID_LIMIT = 999;
    public static String COUNT_KEY  = "push_notifcation_count";
    public static String ACCENT_COLOR = "#d32518";
}
