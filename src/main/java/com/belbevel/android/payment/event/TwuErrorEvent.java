/*
 * Immutable carrier for the ErrorObject of a failed TUI, TWU or TWUR request, fixed at
 * construction and never changed.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * A TUI, TWU or TWUR request that got no answer.
 */
public class TwuErrorEvent {

    private final ErrorObject error;

    public TwuErrorEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
