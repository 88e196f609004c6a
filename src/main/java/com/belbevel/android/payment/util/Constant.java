/*
 * Holds the gateway base address as process-wide static state; setGatewayUrl changes it for all
 * later requests, and getReturnUrl builds on it.
 */
package com.belbevel.android.payment.util;

import android.util.Log;

/**
 * Checkout settings: the gateway's base address (every request, the VPA validation and the icon
 * download go there) and the switch for the checkout's log output.
 */
public class Constant {

    public static final String DEFAULT_GATEWAY_URL = "https://www.gateway.example";
    public static final String RETURN_PATH = "/PaymentGateway/return";

    private static String gatewayUrl = DEFAULT_GATEWAY_URL;
    public static boolean showLogs = true;

    public static String getGatewayUrl() {
        return gatewayUrl;
    }

    /** A null or empty address restores the default one. */
    public static void setGatewayUrl(String url) {
        // Trailing slashes are stripped, so paths that start with one, such as RETURN_PATH, join
        // with exactly one slash; otherwise a non-empty address is kept as given.
        gatewayUrl = (url == null || url.isEmpty()) ? DEFAULT_GATEWAY_URL : url.replaceAll("/+$", "");
    }

    /** The page the gateway sends the customer back to once the bank page is done. */
    public static String getReturnUrl() {
        return gatewayUrl + RETURN_PATH;
    }

    public static void showOutputLog(String tag, String message) {
        if (showLogs) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
