/*
 * Read-only view of the payment-method section of a gateway answer. There are no setters, so the
 * fields are filled from outside, and each getter returns the field as stored, which is null where
 * the answer had no such part. Three nested classes hold the bank-page request (HTTP method, URL
 * and parameter list), the authentication type and subtype, and the transaction record with its
 * status code and message. toString prints only the token, transaction and error, leaving out
 * instrument and ACS data.
 */
package com.belbevel.android.payment.model.response;

import java.io.Serializable;
import java.util.List;

/**
 * The payment method part of a gateway answer: the transaction's state, the bank page to open
 * (ACS) with how to authenticate, the instrument used, and any error.
 */
public class PaymentMethodResponse implements Serializable {

    private String token;
    private String instrumentAliasName;
    private String instrumentToken;
    private Acs ACS;
    private Authentication authentication;
    private PaymentTransaction paymentTransaction;
    private ErrorObject error;

    public String getToken() { return token; }

    public String getInstrumentAliasName() { return instrumentAliasName; }

    public String getInstrumentToken() { return instrumentToken; }

    public Acs getACS() { return ACS; }

    public Authentication getAuthentication() { return authentication; }

    public PaymentTransaction getPaymentTransaction() { return paymentTransaction; }

    /**
     * May be null when the answer carries no error part, so check it before calling getCode.
     */
    public ErrorObject getError() { return error; }

    @Override
    public String toString() {
        return "{token=" + token + ", paymentTransaction=" + paymentTransaction + ", error=" + error + "}";
    }

    public static class Acs implements Serializable {
        private String bankAcsHttpMethod;
        private String bankAcsUrl;
        /**
         * A raw List with no element type, so callers must cast each parameter themselves.
         */
        private List bankAcsParams;

        public String getBankAcsHttpMethod() { return bankAcsHttpMethod; }

        public String getBankAcsUrl() { return bankAcsUrl; }

        public List getBankAcsParams() { return bankAcsParams; }
    }

    public static class Authentication implements Serializable {
        private String type;
        private String subType;

        public String getType() { return type; }

        public String getSubType() { return subType; }
    }

    /**
     * Amount, date-time and status values stay strings exactly as received.
     */
    public static class PaymentTransaction implements Serializable {
        private String amount;
        private String dateTime;
        private String identifier;
        private String statusCode;
        private String statusMessage;

        public String getAmount() { return amount; }

        public String getDateTime() { return dateTime; }

        public String getIdentifier() { return identifier; }

        public String getStatusCode() { return statusCode; }

        public String getStatusMessage() { return statusMessage; }

        @Override
        public String toString() {
            return "{identifier=" + identifier + ", amount=" + amount + ", statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
        }
    }
}
