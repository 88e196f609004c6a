// Stand-in for WebEngage's configuration (its servers can't be reached from here): what the app set.
package com.webengage.sdk.android;

public class WebEngageConfig {
    public final String webEngageKey;
    public final boolean autoGCMRegistration;
    public final LocationTrackingStrategy locationTrackingStrategy;
    public final int pushSmallIcon;

    private WebEngageConfig(Builder builder) {
        webEngageKey = builder.webEngageKey;
        autoGCMRegistration = builder.autoGCMRegistration;
        locationTrackingStrategy = builder.locationTrackingStrategy;
        pushSmallIcon = builder.pushSmallIcon;
    }

    public static class Builder {
        private String webEngageKey;
        private boolean autoGCMRegistration = true;
        private LocationTrackingStrategy locationTrackingStrategy;
        private int pushSmallIcon;

        public Builder setWebEngageKey(String key) {
            webEngageKey = key;
            return this;
        }

        public Builder setAutoGCMRegistrationFlag(boolean flag) {
            autoGCMRegistration = flag;
            return this;
        }

        public Builder setLocationTrackingStrategy(LocationTrackingStrategy strategy) {
            locationTrackingStrategy = strategy;
            return this;
        }

        public Builder setPushSmallIcon(int icon) {
            pushSmallIcon = icon;
            return this;
        }

        public WebEngageConfig build() {
            return new WebEngageConfig(this);
        }
    }
}
