package com.alvevo.howzatfantasy.audience;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.BadgeHelper;

public class PNNotificationDismissedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Decrements the count under COUNT_KEY and sets the badge to the new value; at zero
        // nothing changes.
        int preferenceInt = AppPrefs.getPreferenceInt(context, NotificationConfig.COUNT_KEY);
        if(preferenceInt !=0) {
                AppPrefs.setPreferenceInt(context, NotificationConfig.COUNT_KEY, preferenceInt - 1);
                BadgeHelper.setBadgeCount(preferenceInt - 1,context);
        }

    }
}
