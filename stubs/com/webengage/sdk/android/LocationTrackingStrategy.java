// Stand-in for WebEngage's location tracking choices.
package com.webengage.sdk.android;

public enum LocationTrackingStrategy {
    ACCURACY_BEST, ACCURACY_CITY, ACCURACY_COUNTRY, DISABLED
}
