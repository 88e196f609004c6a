// Stand-in for the WebEngage Flutter plug-in's initializer: engages the SDK with the app's config.
package com.webengage.webengage_plugin;

import android.app.Application;

import com.webengage.sdk.android.WebEngage;
import com.webengage.sdk.android.WebEngageConfig;

public class WebengageInitializer {
    public static void initialize(Application application, WebEngageConfig config) {
        WebEngage.engage(application, config);
    }
}
