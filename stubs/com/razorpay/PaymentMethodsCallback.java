// Stand-in for the Razorpay SDK's PaymentMethodsCallback.
package com.razorpay;

public interface PaymentMethodsCallback {
    void onPaymentMethodsReceived(String result);

    void onError(String error);
}
