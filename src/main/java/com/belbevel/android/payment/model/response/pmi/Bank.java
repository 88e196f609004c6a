/*
 * Holds a code and a display name, both filled from outside. toString prints the name followed by
 * the code in parentheses, so name X with code Y prints as "X (Y)".
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * A bank (or app, or wallet) the merchant accepts, named by the code the gateway knows it by.
 */
public class Bank implements Serializable {

    private String bankCode;
    private String bankName;

    public String getBankCode() { return bankCode; }

    public String getBankName() { return bankName; }

    @Override
    public String toString() {
        return bankName + " (" + bankCode + ")";
    }
}
