package com.belbevel.android.payment.model.response.pmi;

/**
 * Banks for UPI apps paid through their own SDK.
 */
public class UpiIntentSdkBanks extends BankList {
}
