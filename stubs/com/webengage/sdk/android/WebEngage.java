// Stand-in for the WebEngage SDK (its servers can't be reached from here): keeps the configuration
// it was engaged with and the push registration id it was handed.
package com.webengage.sdk.android;

import android.app.Application;

public class WebEngage {
    private static final WebEngage INSTANCE = new WebEngage();

    private Application application;
    private WebEngageConfig config;
    private String registrationID;

    public static WebEngage get() {
        return INSTANCE;
    }

    public static void engage(Application application, WebEngageConfig config) {
        INSTANCE.application = application;
        INSTANCE.config = config;
    }

    public void setRegistrationID(String registrationID) {
        // The id is only kept here; the SDK also registers it with WebEngage's servers for push.
        this.registrationID = registrationID;
    }

    public String getRegistrationID() {
        return registrationID;
    }

    public WebEngageConfig getConfig() {
        return config;
    }
}
