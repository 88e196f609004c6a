/*
 * Immutable message carrying one connectivity flag, set once by the constructor and read back
 * through isOnline.
 */
package com.belbevel.android.payment.event;

/**
 * Posted instead of a request when the device has no network.
 */
public class NetworkOfflineEvent {

    private final boolean online;

    public NetworkOfflineEvent(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
