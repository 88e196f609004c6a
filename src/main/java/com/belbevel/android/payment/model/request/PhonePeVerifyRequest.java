/*
 * Holds the four string fields of a verify call. Only amount can be read back; the other three can
 * only be written through their setters and stay null until set.
 */
package com.belbevel.android.payment.model.request;

/**
 * Asks the gateway to verify a PhonePe debit: merchant, bank code, transaction and amount.
 */
public class PhonePeVerifyRequest {

    private String LID;
    private String bankcode;
    private String tranid;
    private String amount;

    public void setLID(String LID) { this.LID = LID; }

    public void setBankcode(String bankcode) { this.bankcode = bankcode; }

    public void setTranid(String tranid) { this.tranid = tranid; }

    public String getAmount() { return amount; }

    public void setAmount(String amount) { this.amount = amount; }
}
