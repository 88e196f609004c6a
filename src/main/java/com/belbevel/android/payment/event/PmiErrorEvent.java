/*
 * Immutable carrier for one ErrorObject, fixed at construction and handed unchanged to whoever
 * receives the event.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * The merchant's payment-method info could not be had.
 */
public class PmiErrorEvent {

    private final ErrorObject error;

    public PmiErrorEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
