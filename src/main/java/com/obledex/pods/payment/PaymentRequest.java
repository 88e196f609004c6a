/*
 * Unpacks one payment call's argument map into package-private fields by key; an absent key leaves
 * its field null, and no value is validated or converted.
 */
package com.obledex.pods.payment;

import java.util.HashMap;

/**
 * Reads the makePayment arguments. Every value is a String except paymentOptionsData, the map of
 * the chosen method's options (absent when the method needs none).
 */
public class PaymentRequest {

    String merchantIdentifier;
    String publicKey;
    String orderId;
    String amount;
    String date;
    String userId;
    String email;
    String phone;
    String method;
    HashMap<String, Object> paymentOptionsData;

    /**
     * args must not be null, because the first get would throw; a value of the wrong type fails
     * its cast with ClassCastException.
     */
    PaymentRequest(HashMap<String, Object> args) {
        this.merchantIdentifier = (String) args.get("merchantIdentifier");
        this.publicKey = (String) args.get("publicKey");
        this.orderId = (String) args.get("orderId");
        this.amount = (String) args.get("amount");
        this.date = (String) args.get("date");
        this.userId = (String) args.get("userId");
        this.email = (String) args.get("email");
        this.phone = (String) args.get("phone");
        this.method = (String) args.get("method");
        // The cast is unchecked, so only the outer HashMap type is verified at runtime, not the
        // key and value types.
        this.paymentOptionsData = (HashMap<String, Object>) args.get("paymentOptionsData");
    }
}
