/*
 * Fans Flutter engine and activity lifecycle events out to a fixed set of pods held in a
 * name-keyed map. On engine attach it creates every pod and calls init on each with the engine's
 * messenger and application context. On activity attach it registers itself as an application-wide
 * activity lifecycle listener and hands the binding to each pod. From then on only activity
 * started and destroyed events are forwarded. Activity detach unregisters and forwards the saved
 * binding, and engine detach disposes each pod. The map is filled in onAttachedToEngine, so that
 * call must precede the others, which all iterate it.
 */
package com.obledex.pods;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obledex.pods.RazorpayPlugin.RazorpayPlugin;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;
import com.obledex.pods.payment.BelbevelPlugin;
import com.obledex.pods.geolocation.GeolocationPlugin;
import com.obledex.pods.paytm.PaytmPlugin;
import com.obledex.pods.deviceinfo.DeviceInfoPlugin;
import com.obledex.pods.utility.UtilityPlugin;
import com.obledex.pods.audience.AudiencePlugin;
import com.obledex.pods.haptik.HaptikPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.HashMap;
import java.util.Map;

public class PodsPlugin implements FlutterPlugin, ActivityAware, Application.ActivityLifecycleCallbacks {
    /**
     * Kept from activity attach because onDetachedFromActivity receives no binding; the same
     * object is used to unregister callbacks and is handed to each pod on detach.
     */
    private ActivityPluginBinding activityBinding;
    /**
     * Iterated by every forwarding method in HashMap order, which is unspecified and not the order
     * of the put calls.
     */
    Map<String, PodPlugin> plugins;

    void registerPlugins(@NonNull FlutterPluginBinding flutterPluginBinding) {
        //  Creating all plugins
        try {
            // A fresh map on each engine attach replaces any pods from an earlier attach.
            plugins = new HashMap<>();
            plugins.put("geoLocation", new GeolocationPlugin());
            plugins.put("razorpay", new RazorpayPlugin());
            plugins.put("paytm", new PaytmPlugin());
            plugins.put("belbevel", new BelbevelPlugin());
            plugins.put("deviceInfo", new DeviceInfoPlugin());
            plugins.put("utility", new UtilityPlugin());
            plugins.put("audience", new AudiencePlugin());
            plugins.put("haptik", new HaptikPlugin());
            plugins.put("audiencefcm", new AudienceFCMPlugin());
        } catch (Exception e) {
            Log.e("", e.getMessage());
        }
        //  Initializing all plugins
        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            // Every pod gets the same messenger and application context, not an activity context.
            entry.getValue().init(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        registerPlugins(flutterPluginBinding);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Because the callbacks are registered on the Application, this runs for any activity in
        // the app that is destroyed, not only the one in the binding.
        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            entry.getValue().onDestroyed(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {
        // Same application-wide scope as onActivityDestroyed: each pod's onStart sees every
        // activity that starts, including activities the pods launch themselves.
        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            entry.getValue().onStart(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;

        //  Registering activity lifecycle callbacks
        binding.getActivity().getApplication().registerActivityLifecycleCallbacks(this);

        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            entry.getValue().onAttach(binding);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        // Unregistering first stops activity events from reaching pods that are being detached.
        activityBinding.getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            entry.getValue().onDetach(activityBinding);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled exactly like a full detach, and pods cannot tell the
        // two apart.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // onDetachedFromActivity unregistered the lifecycle callbacks; onAttachedToActivity
        // registers them again.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Pods are disposed but the map is kept; a later engine attach rebuilds it.
        for (Map.Entry<String,PodPlugin> entry : plugins.entrySet()) {
            entry.getValue().dispose();
        }
    }
}
