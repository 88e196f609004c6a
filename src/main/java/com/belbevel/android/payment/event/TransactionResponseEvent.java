/*
 * Immutable wrapper that passes one T-request ResponsePayload to its receiver, with the final
 * field set only by the constructor.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a T request.
 */
public class TransactionResponseEvent {

    private final ResponsePayload response;

    public TransactionResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
