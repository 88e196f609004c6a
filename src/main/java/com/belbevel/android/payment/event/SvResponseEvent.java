/*
 * Immutable wrapper that passes one status ResponsePayload to its receiver, with the final field
 * set only by the constructor.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a status (SV) request.
 */
public class SvResponseEvent {

    private final ResponsePayload response;

    public SvResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
