package com.belbevel.android.payment.model.response.pmi;

/**
 * Banks for NEFT and RTGS transfers.
 */
public class NeftRtgs extends BankList {
}
