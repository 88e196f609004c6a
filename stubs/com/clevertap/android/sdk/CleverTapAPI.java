// Stand-in for CleverTap's notification-channel helper (its servers can't be reached from here):
// creates a real Android notification channel, its sound named as a raw resource ("x.mp3" is raw/x).
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class CleverTapAPI {
    /**
     * Runs on the calling thread and needs no CleverTap instance, unlike CleverTap, which finds an
     * instance and creates the channel on a background task.
     */
    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
            String channelDescription, int importance, boolean showBadge, String sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);
        channel.setShowBadge(showBadge);
        String name = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
        int soundId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (soundId != 0) {
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + name);
            channel.setSound(uri, new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
