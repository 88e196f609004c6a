/*
 * Answers the utility method channel. An encrypt call has its data, key and iv strings passed to
 * one shared JsonCipher, and the cipher's return value is sent back as the result; any other
 * method name is answered as not implemented. init must run before dispose, because the channel
 * exists only after init.
 */
package com.obledex.pods.utility;

import android.app.Activity;
import android.content.Context;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.support.JsonCipher;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * The utility channel: encrypt hands data, key and iv to JsonCipher and answers its Base64 text
 * ("" when the cipher fails).
 */
public class UtilityPlugin implements PodPlugin, MethodChannel.MethodCallHandler {
    /**
     * Created with the plugin and reused for every call.
     */
    private final JsonCipher jsonCipher = new JsonCipher();
    private MethodChannel channel;

    @Override
    public void init(BinaryMessenger binaryMessenger, Context context) {
        channel = new MethodChannel(binaryMessenger, "com.obledex.pods/utility");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("encrypt")) {
            // A missing key reaches the cipher as null instead of failing here.
            Map<String, Object> arguments = call.arguments();
            result.success(jsonCipher.encrypt((String) arguments.get("data"),
                    (String) arguments.get("key"), (String) arguments.get("iv")));
        } else {
            result.notImplemented();
        }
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
        // Detaching the handler stops further calls from reaching this instance; the channel field
        // itself is kept.
        channel.setMethodCallHandler(null);
    }
}
