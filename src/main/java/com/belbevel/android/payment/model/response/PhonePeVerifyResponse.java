/*
 * Carries a success flag with a code and message. There are no setters, so all three are filled
 * from outside, and success stays false if it is never set.
 */
package com.belbevel.android.payment.model.response;

/**
 * The gateway's verdict on a PhonePe debit.
 */
public class PhonePeVerifyResponse {

    private boolean success;
    private String code;
    private String message;

    public boolean isSuccess() { return success; }

    public String getCode() { return code; }

    public String getMessage() { return message; }

    @Override
    public String toString() {
        return "{success=" + success + ", code=" + code + ", message=" + message + "}";
    }
}
