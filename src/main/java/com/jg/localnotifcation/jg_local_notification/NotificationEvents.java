/*
 * Exposes one EventChannel and keeps its current listener in a static field, so code with no
 * reference to the plug-in can send events. The sink is null before a Dart listener subscribes and
 * after cancel or detach.
 */
package com.jg.localnotifcation.jg_local_notification;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

/**
 * The plug-in's event stream: its listener is the static eventSink, which the dismiss receiver
 * sends the dismissal events to.
 */
public class NotificationEvents implements FlutterPlugin, EventChannel.StreamHandler {
    /**
     * Callers must null-check it, since it is cleared on cancel and detach.
     */
    public static EventChannel.EventSink eventSink;

    private EventChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        channel = new EventChannel(binding.getBinaryMessenger(), "jg_local_notification/events");
        channel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setStreamHandler(null);
        eventSink = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }
}
