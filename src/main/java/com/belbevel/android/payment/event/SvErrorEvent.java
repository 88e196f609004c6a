/*
 * Immutable carrier for the ErrorObject of a failed status request, set once in the constructor
 * and never changed.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * A status (SV) request that got no answer.
 */
public class SvErrorEvent {

    private final ErrorObject error;

    public SvErrorEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
