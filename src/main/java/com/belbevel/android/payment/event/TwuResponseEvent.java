/*
 * Immutable wrapper that passes one TUI, TWU or TWUR ResponsePayload to its receiver, with the
 * field set only by the constructor.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to a TUI, TWU or TWUR request.
 */
public class TwuResponseEvent {

    private final ResponsePayload response;

    public TwuResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
