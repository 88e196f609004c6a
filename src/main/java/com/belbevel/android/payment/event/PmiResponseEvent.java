/*
 * Immutable wrapper that hands one PmiResponse to its receiver, with getResponse returning the
 * same reference the constructor was given.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.pmi.PmiResponse;

/**
 * The merchant's payment-method info from the gateway.
 */
public class PmiResponseEvent {

    private final PmiResponse response;

    public PmiResponseEvent(PmiResponse response) {
        this.response = response;
    }

    public PmiResponse getResponse() {
        return response;
    }
}
