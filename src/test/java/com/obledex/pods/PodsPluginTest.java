/*
 * Attaches the pods host to a stub engine and checks that nine pod classes are registered. It then
 * wraps each pod in a recording proxy and drives the host and a Robolectric activity through a
 * full lifecycle, expecting every pod to see the same call sequence.
 */
package com.obledex.pods;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obledex.pods.RazorpayPlugin.RazorpayPlugin;
import com.obledex.pods.audience.AudiencePlugin;
import com.obledex.pods.audiencefcm.AudienceFCMPlugin;
import com.obledex.pods.deviceinfo.DeviceInfoPlugin;
import com.obledex.pods.geolocation.GeolocationPlugin;
import com.obledex.pods.haptik.HaptikPlugin;
import com.obledex.pods.payment.BelbevelPlugin;
import com.obledex.pods.paytm.PaytmPlugin;
import com.obledex.pods.utility.UtilityPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PodsPluginTest {
    @Test
    public void everyPodIsRegisteredAndGetsEveryLifecycleCall() {
        FlutterPlugin.FlutterPluginBinding engine = new FlutterPlugin.FlutterPluginBinding(
                RuntimeEnvironment.getApplication(), new BinaryMessenger());
        PodsPlugin pods = new PodsPlugin();
        pods.onAttachedToEngine(engine);
        // Compared as a set of classes, so duplicates and registration order are not checked.
        assertEquals(new HashSet<>(asList(GeolocationPlugin.class, RazorpayPlugin.class, PaytmPlugin.class,
                        BelbevelPlugin.class, DeviceInfoPlugin.class, UtilityPlugin.class, AudiencePlugin.class,
                        HaptikPlugin.class, AudienceFCMPlugin.class)),
                pods.plugins.values().stream().map(Object::getClass).collect(Collectors.toSet()));

        Map<String, List<String>> calls = new HashMap<>();
        // Each proxy logs the method name under the pod's key and then forwards the call, so
        // recording leaves pod behaviour unchanged.
        pods.plugins.replaceAll((name, pod) -> (PodPlugin) Proxy.newProxyInstance(PodPlugin.class.getClassLoader(),
                new Class<?>[] {PodPlugin.class}, (proxy, method, args) -> {
                    calls.computeIfAbsent(name, key -> new ArrayList<>()).add(method.getName());
                    return method.invoke(pod, args);
                }));
        // The activity is only created at first, so the first attach is followed by no onStart.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        ActivityPluginBinding binding = new ActivityPluginBinding(activity.get());
        pods.onAttachedToActivity(binding);
        // A configuration change leaves one set of lifecycle callbacks.
        pods.onDetachedFromActivityForConfigChanges();
        pods.onReattachedToActivityForConfigChanges(binding);
        // Starting and destroying the activity yields onStart and onDestroyed once each; stop
        // yields no pod call.
        activity.start().stop().destroy();
        pods.onDetachedFromActivity();
        pods.onDetachedFromEngine(engine);
        // A second activity after the engine detach must not reach any pod.
        Robolectric.buildActivity(Activity.class).setup().destroy();

        // Nine keys show that every pod got calls and no two pods shared a name.
        assertEquals(9, calls.size());
        for (List<String> podCalls : calls.values()) {
            // The second onAttach follows the config-change detach, and dispose comes last from
            // the engine detach.
            assertEquals(asList("onAttach", "onDetach", "onAttach", "onStart", "onDestroyed", "onDetach", "dispose"), podCalls);
        }
    }
}
