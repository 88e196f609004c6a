package com.belbevel.android.payment.model;

import java.io.Serializable;

/**
 * What a checkout screen hands its host when the customer presses pay.
 */
public class FragmentPaymentData implements Serializable {
}
