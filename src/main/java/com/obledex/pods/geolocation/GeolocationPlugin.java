/*
 * Implements each PodPlugin callback as a no-op, so the host's attach, start, destroy, detach and
 * dispose calls pass through in any order and leave nothing behind.
 */
package com.obledex.pods.geolocation;

import android.app.Activity;
import android.content.Context;

import com.obledex.pods.PodPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * A registered pod with no channel of its own: it only takes part in the pods' lifecycle.
 */
public class GeolocationPlugin implements PodPlugin {
    /**
     * Stores no reference to the messenger or context and opens no channel.
     */
    @Override
    public void init(BinaryMessenger binaryMessenger, Context context) {}

    @Override
    public void onAttach(ActivityPluginBinding binding) {}

    @Override
    public void onDestroyed(Activity activity) {}

    @Override
    public void onStart(Activity activity) {}

    @Override
    public void onDetach(ActivityPluginBinding binding) {}

    @Override
    public void dispose() {}
}
