// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, the base class of an app's push
// service: a message arrives as a start of the service with the action MESSAGING_EVENT, its id under
// google.message_id and its data as the other string extras; each goes to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_MESSAGE_ID = "google.message_id";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            for (String key : extras != null ? extras.keySet() : new Bundle().keySet()) {
                Object value = extras.get(key);
                if (!key.startsWith("google.") && value instanceof String) {
                    data.put(key, (String) value);
                }
            }
            onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_MESSAGE_ID), data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
