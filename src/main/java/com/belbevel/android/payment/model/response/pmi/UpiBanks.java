package com.belbevel.android.payment.model.response.pmi;

/**
 * Banks for UPI collect (VPA) and UPI intent.
 */
public class UpiBanks extends BankList {
}
