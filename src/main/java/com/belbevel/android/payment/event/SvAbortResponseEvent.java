/*
 * Immutable wrapper around the ResponsePayload that answers an abort, sharing its payload type
 * with the status and transaction response events.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.ResponsePayload;

/**
 * The gateway's answer to an abort (SV with type ABORT).
 */
public class SvAbortResponseEvent {

    private final ResponsePayload response;

    public SvAbortResponseEvent(ResponsePayload response) {
        this.response = response;
    }

    public ResponsePayload getResponse() {
        return response;
    }
}
