/*
 * Handles the broadcast sent when a notification is dismissed. It persists a dismissal flag, then
 * sends a map with the payload extra and bNotifDismissed=true to Dart if a listener is registered.
 */
package com.jg.localnotifcation.jg_local_notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MyNotificationDismissedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The flag is set before the event so the dismissal is recorded even when no listener
            // exists.
            SharedPrefsHelper.setFlag(context, NotificationConstants.dismissedAction, true);
            Map<String, Object> notificationInteraction = new HashMap<String, Object>();
            Bundle extras = intent.getExtras();
            if(extras != null && extras.containsKey("payload")){
                notificationInteraction.put("payload", extras.get("payload"));
            }else{
                // The payload key is always present, null when absent, so Dart always receives the
                // same map shape.
                notificationInteraction.put("payload", null);
            }
            notificationInteraction.put("bNotifDismissed", true);
            if(NotificationEvents.eventSink != null) {
                NotificationEvents.eventSink.success(notificationInteraction);
            }
        }catch (Exception ex){
    
        }

    }
}
