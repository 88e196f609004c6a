/*
 * Registers one EventChannel and keeps its listener in a static field, so other code can send
 * events without a reference to the plug-in. init must come before dispose, which unregisters the
 * handler and clears the sink.
 */
package com.obledex.pods.audiencefcm;

import android.app.Activity;
import android.content.Context;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * The audience FCM pod: its event channel's listener is the static eventSink, which MainActivity
 * feeds with the payload of a tapped audience notification.
 */
public class AudienceFCMPlugin implements PodPlugin, EventChannel.StreamHandler {
    /**
     * Null until Dart listens, and again after cancel or dispose; senders must check it before
     * use, and a newer listener replaces the older one.
     */
    public static EventChannel.EventSink eventSink;

    private EventChannel channel;

    @Override
    public void init(BinaryMessenger binaryMessenger, Context context) {
        channel = new EventChannel(binaryMessenger, "com.obledex.pods/audiencefcm");
        channel.setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * The pod needs no activity, so the lifecycle hooks are empty.
     */
    @Override
    public void onAttach(ActivityPluginBinding binding) {}

    @Override
    public void onDestroyed(Activity activity) {}

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onDetach(ActivityPluginBinding binding) {}

    @Override
    public void dispose() {
        channel.setStreamHandler(null);
        eventSink = null;
    }
}
