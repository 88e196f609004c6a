// Stand-in for the Razorpay SDK's RazorpayWebViewClient: the checkout web view's client.
package com.razorpay;

import android.webkit.WebViewClient;

public class RazorpayWebViewClient extends WebViewClient {
    /**
     * The Razorpay is ignored and nothing is overridden; the SDK's client follows the checkout
     * page's loading for it.
     */
    public RazorpayWebViewClient(Razorpay razorpay) {
    }
}
