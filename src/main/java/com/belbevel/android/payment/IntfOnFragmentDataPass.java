/*
 * Callback through which a checkout screen hands FragmentPaymentData to its activity;
 * PaymentActivity keeps the latest.
 */
package com.belbevel.android.payment;

import com.belbevel.android.payment.model.FragmentPaymentData;

/**
 * Implemented by the activity hosting a checkout screen; the screen hands it its data on pay.
 */
public interface IntfOnFragmentDataPass {
    void cardDataFromFragment(FragmentPaymentData data);
}
