/*
 * Top level of a gateway answer, holding the merchant code, transaction identifier, request type,
 * extra details and the nested payment-method section. There are no setters, so these values come
 * from outside.
 */
package com.belbevel.android.payment.model.response;

import java.io.Serializable;

/**
 * The gateway's answer to a T, TUI, TWU, TWUR or SV request (read from JSON).
 */
public class ResponsePayload implements Serializable {

    private String merchantCode;
    private String merchantTransactionIdentifier;
    private String merchantTransactionRequestType;
    private String merchantAdditionalDetails;
    private PaymentMethodResponse paymentMethod;

    public String getMerchantTransactionIdentifier() { return merchantTransactionIdentifier; }

    public String getMerchantAdditionalDetails() { return merchantAdditionalDetails; }

    public PaymentMethodResponse getPaymentMethod() { return paymentMethod; }

    @Override
    public String toString() {
        // Leaves out merchantAdditionalDetails and prints paymentMethod through its own shortened
        // toString.
        return "ResponsePayload{merchantCode=" + merchantCode + ", merchantTransactionIdentifier=" + merchantTransactionIdentifier
                + ", merchantTransactionRequestType=" + merchantTransactionRequestType + ", paymentMethod=" + paymentMethod + "}";
    }
}
