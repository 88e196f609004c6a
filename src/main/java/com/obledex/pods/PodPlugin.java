/*
 * Lifecycle contract each pod implements: initialization with the messenger and application
 * context, activity attach, start, destroy and detach callbacks, then disposal at engine teardown.
 */
package com.obledex.pods;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

public interface PodPlugin {
    void init(BinaryMessenger binaryMessenger, Context context);

    void onAttach(ActivityPluginBinding binding);

    void onDestroyed(Activity activity);

    void onStart(Activity activity);

    void onDetach(ActivityPluginBinding binding);

    void dispose();
}
