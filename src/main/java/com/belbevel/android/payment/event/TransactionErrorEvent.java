/*
 * Immutable carrier for the ErrorObject of a failed T request, fixed at construction and read
 * through getError.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * A T request that got no answer.
 */
public class TransactionErrorEvent {

    private final ErrorObject error;

    public TransactionErrorEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
