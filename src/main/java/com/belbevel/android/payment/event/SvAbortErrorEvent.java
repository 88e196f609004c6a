/*
 * Immutable carrier for the ErrorObject of a failed abort, fixed by the constructor and exposed
 * through getError.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ErrorObject;

/**
 * An abort request that got no answer.
 */
public class SvAbortErrorEvent {

    private final ErrorObject error;

    public SvAbortErrorEvent(ErrorObject error) {
        this.error = error;
    }

    public ErrorObject getError() {
        return error;
    }
}
