/*
 * Carries Dart calls to AudienceSdk and SDK responses back to Dart. init must run first, because
 * it stores the context and registers both channels; dispose undoes this. initializeConnection
 * opens the connection and subscribes to the SDK's response processor. Each response is turned to
 * text by toString and posted to the main thread, where it reaches the event sink if Dart is
 * listening.
 */
package com.obledex.pods.audience;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obledex.audience_sdk.AudienceSdk;
import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.disposables.Disposable;

import java.util.Map;

/**
 * The bridge from Dart to AudienceSdk: the method channel opens and closes the connection, sets
 * the server address and asks for in-app deletes; the event channel carries, as JSON text, each
 * response the SDK emits.
 */
public class AudiencePlugin implements PodPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * sendEvent uses this to move delivery onto the main thread, as Flutter's EventSink requires.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private MethodChannel channel;
    private EventChannel eventChannel;
    private EventChannel.EventSink eventSink;
    /**
     * The subscription to the current response processor; null until the first
     * initializeConnection.
     */
    private Disposable responses;

    @Override
    public void init(BinaryMessenger binaryMessenger, Context context) {
        this.context = context;
        channel = new MethodChannel(binaryMessenger, "com.obledex.pods/audience");
        channel.setMethodCallHandler(this);
        eventChannel = new EventChannel(binaryMessenger, "com.obledex.pods/audience/events");
        eventChannel.setStreamHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every call that reads arguments needs Dart to send a map; a missing key reads as null.
        Map<String, Object> arguments = call.arguments();
        switch (call.method) {
            case "initializeConnection":
                // The application context is cast to Application, the type the SDK call takes.
                AudienceSdk.initializeConnection((Application) context.getApplicationContext(),
                        (String) arguments.get("orgID"), (String) arguments.get("userID"),
                        (String) arguments.get("token"));
                // Each connection has a new response processor: listen to the new one.
                if (responses != null) {
                    responses.dispose();
                }
                // sendEvent runs on whatever thread the processor emits on.
                responses = AudienceSdk.getAudienceResponseProcessor()
                        .subscribe(response -> sendEvent(response.toString()));
                result.success(null);
                break;
            case "closeConnection":
                AudienceSdk.closeConnection();
                result.success(null);
                break;
            case "setUrl":
                AudienceSdk.setUrl((String) arguments.get("url"));
                result.success(null);
                break;
            case "requestInAppDelete":
                // Boolean.TRUE.equals makes a missing or non-boolean regenerate count as false;
                // the SDK's return value goes back to Dart as the result.
                result.success(AudienceSdk.requestInAppDelete((String) arguments.get("trackingID"),
                        Boolean.TRUE.equals(arguments.get("regenerate"))));
                break;
            default:
                // An unknown method name answers notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
        }
    }

    /** Responses come on the SDK's threads; events go to Dart on the main thread. */
    private void sendEvent(String response) {
        mainHandler.post(() -> {
            // Checked on the main thread, where onListen and onCancel also run, so a response that
            // arrives after cancel is dropped.
            if (eventSink != null) {
                eventSink.success(response);
            }
        });
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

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
        if (responses != null) {
            responses.dispose();
        }
        channel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        eventSink = null;
    }
}
