/*
 * Sets or removes the number shown on the app's launcher icon.
 */
package com.obledex.pods.audiencefcm;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The launcher badge count, through ShortcutBadger (a no-op on launchers without badges).
 */
public class BadgeHelper {
    public static void setBadgeCount(int count, Context context) {
        // The result of applyCount is not returned, so callers cannot tell whether a badge was
        // shown.
        ShortcutBadger.applyCount(context, count);
    }

    public static void clearBadgeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
