/*
 * Holds one UPI handler as the gateway describes it: its id, display text, bank code, PSP handles
 * and requested fields, each exposed read-only.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * A UPI handler offered for collect payments: its PSP handles (the part after '@') and, for
 * handlers paid through their own app, the fields it asks for.
 */
public class UpiHandler implements Serializable {

    private String id;
    private String text;
    private String bankCode;
    private String[] psp;
    private UpiConfiguration[] configurations;

    public String getId() { return id; }

    public String getText() { return text; }

    public String getBankCode() { return bankCode; }

    /**
     * Returns the array itself rather than a copy, so callers share it.
     */
    public String[] getPsp() { return psp; }

    public UpiConfiguration[] getConfigurations() { return configurations; }
}
