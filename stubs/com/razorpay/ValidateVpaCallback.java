// Stand-in for the Razorpay SDK's ValidateVpaCallback.
package com.razorpay;

public interface ValidateVpaCallback {
    void onResponse(boolean isValid);

    void onFailure();
}
