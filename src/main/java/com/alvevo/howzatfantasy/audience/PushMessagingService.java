/*
 * Handles incoming push messages: every message goes to AudienceNotifier, and only those whose
 * data has source audienceNetwork also raise two stored counters and set the launcher badge.
 */
package com.alvevo.howzatfantasy.audience;

import com.alvevo.howzatfantasy.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obledex.pods.audiencefcm.AppPrefs;
import com.obledex.pods.audiencefcm.BadgeHelper;

/**
 * The app's push messages: AudienceNotifier shows the audience ones; each of those raises PUSH_COUNT
 * (lowered when its notification is tapped) and COUNT_KEY (lowered when it is dismissed), and the
 * badge shows COUNT_KEY.
 */
public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This runs for every message whatever its source, so the notification never depends on
        // the counting below.
        new AudienceNotifier().showNotification(remoteMessage, this, MainActivity.class);
        if ("audienceNetwork".equals(remoteMessage.getData().get("source"))) {
            AppPrefs.setPreferenceInt(this, "PUSH_COUNT", AppPrefs.getPreferenceInt(this, "PUSH_COUNT") + 1);
            // This is a plain read, increment and write; the badge gets exactly the value just
            // stored, e.g. a stored 2 becomes 3 and the badge shows 3.
            int count = AppPrefs.getPreferenceInt(this, NotificationConfig.COUNT_KEY) + 1;
            AppPrefs.setPreferenceInt(this, NotificationConfig.COUNT_KEY, count);
            BadgeHelper.setBadgeCount(count, this);
        }
    }
}
