/*
 * Immutable wrapper around a PhonePeVerifyResponse that carries the verify verdict rather than a
 * ResponsePayload or an ErrorObject.
 */
package com.belbevel.android.payment.event;

import com.belbevel.android.payment.model.response.PhonePeVerifyResponse;

/**
 * The gateway verified a PhonePe debit.
 */
public class TwuSuccessEvent {

    private final PhonePeVerifyResponse response;

    public TwuSuccessEvent(PhonePeVerifyResponse response) {
        this.response = response;
    }

    public PhonePeVerifyResponse getResponse() {
        return response;
    }
}
