// Stand-in for the Google Pay in-app payments client factory.
package com.google.android.apps.nbu.paisa.inapp.client.api;

/**
 * Hands out the payments client.
 */
public class Wallet {

    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
