// Stand-in for the Razorpay SDK's RazorpayWebChromeClient: the checkout web view's chrome client.
package com.razorpay;

import android.webkit.WebChromeClient;

public class RazorpayWebChromeClient extends WebChromeClient {
    /**
     * The Razorpay is ignored and nothing is overridden; the SDK's chrome client reports the
     * checkout page's events to it.
     */
    public RazorpayWebChromeClient(Razorpay razorpay) {
    }
}
