/*
 * Bridges a Flutter method channel to the Haptik SDK singleton. init creates the channel and makes
 * this object its handler, and dispose clears the handler. The current Activity is stored by
 * onAttach or onStart and must be set before a "_logout" call, because resetSession re-initializes
 * the SDK with it. onMethodCall maps three method names to SDK calls and answers success(null)
 * after each one, or an error for any other name.
 */
package com.obledex.pods.haptik;

import ai.haptik.android.wrapper.sdk.HaptikSDK;
import ai.haptik.android.wrapper.sdk.model.InitData;
import ai.haptik.android.wrapper.sdk.model.SignupData;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class HaptikPlugin implements MethodChannel.MethodCallHandler, PodPlugin {
    MethodChannel channel;

    /**
     * Latest activity from onAttach or onStart; it is null until one of them has run.
     */
    private Activity activity;

    // Clears web data and cookies, then restarts the Haptik SDK
    private void resetSession() {
        WebStorage.getInstance().deleteAllData();
        // The null callback means no notice is given when removal ends; flush then writes the
        // cleared cookie store to storage.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        HaptikSDK.INSTANCE.destroy();
        InitData data = new InitData();
        data.setNoHeader(false);
        // Re-initializes with the header shown, using the stored activity.
        HaptikSDK.INSTANCE.init(activity, data);
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void init(BinaryMessenger messenger, Context context) {
        this.channel = new MethodChannel(messenger, "com.obledex.pods/haptik/method");
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public void onAttach(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Read as a map of arguments; only loadConversation uses it, casting auth_code, auth_id
        // and signup_type to String.
        Map<String, Object> arguments = call.arguments();

        switch (call.method) {
            case "loadGuestConversation":
                HaptikSDK.INSTANCE.loadGuestConversation();
                result.success(null);
                break;
            case "loadConversation":
                SignupData signupData = new SignupData();
                signupData.setAuthCode((String) arguments.get("auth_code"));
                signupData.setAuthId((String) arguments.get("auth_id"));
                signupData.setSignupType((String) arguments.get("signup_type"));
                HaptikSDK.INSTANCE.loadConversation(signupData);
                result.success(null);
                break;
            case "_logout":
                resetSession();
                result.success(null);
                break;
            default:
                // Unknown method names get error code HAPTIK_0000 rather than notImplemented().
                result.error("HAPTIK_0000", "Implementation not found!", null);
                break;
        }
    }

    @Override
    public void onStart(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestroyed(Activity activity) {

    }

    @Override
    public void onDetach(ActivityPluginBinding binding) {

    }
}
