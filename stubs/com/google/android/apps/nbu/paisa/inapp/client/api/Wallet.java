// Stand-in for the Google Pay in-app payments client factory.
package com.google.android.apps.nbu.paisa.inapp.client.api;

/**
 * Hands out the payments client.
 */
public class c_2 {

    public static b a() {
        return new b();
    }
}
