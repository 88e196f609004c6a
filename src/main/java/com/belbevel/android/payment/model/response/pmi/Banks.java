/*
 * Groups bank lists by payment kind: three plain BankList parts, NEFT/RTGS as a BankList subclass,
 * two UpiBanks parts and one UpiIntentSdkBanks part. Every getter returns the stored reference as
 * is, so callers must check for null before use.
 */
package com.belbevel.android.payment.model.response.pmi;

import java.io.Serializable;

/**
 * The merchant's banks by kind of payment; a kind the merchant does not offer is missing.
 */
public class Banks implements Serializable {

    private BankList netBanking;
    private BankList wallet;
    private BankList cards;
    private NeftRtgs NEFTRTGS;
    private UpiBanks upi;
    private UpiBanks UPIIntent;
    private UpiIntentSdkBanks UPIIntentSDK;

    public BankList getNetBanking() { return netBanking; }

    public BankList getWallet() { return wallet; }

    public BankList getCards() { return cards; }

    public NeftRtgs getNEFTRTGS() { return NEFTRTGS; }

    public UpiBanks getUpi() { return upi; }

    public UpiBanks getUPIIntent() { return UPIIntent; }

    public UpiIntentSdkBanks getUPIIntentSDK() { return UPIIntentSDK; }
}
