/*
 * Receives the dismiss broadcast set up by AudienceNotifier. It lowers the COUNT_KEY counter by
 * one, never below zero (for example 2 becomes 1), and sets the launcher badge to the new value.
 */
package com.alvevo.howzatfantasy.audience;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.BadgeHelper;

public class PNNotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int count = AppPrefs.getPreferenceInt(context, NotificationConfig.COUNT_KEY);
        if(count !=0) {
                AppPrefs.setPreferenceInt(context, NotificationConfig.COUNT_KEY, count - 1);
                BadgeHelper.setBadgeCount(count - 1,context);
        }

    }
}
