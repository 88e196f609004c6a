/*
 * Immutable carrier for one ErrorObject that covers both a refused debit and a failed verify call,
 * so a receiver cannot tell the two apart by event type.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * The gateway refused a PhonePe debit, or the verify request got no answer.
 */
public class TwuFailureEvent {

    private final ErrorObject error;

    public TwuFailureEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
