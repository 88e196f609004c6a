// Stand-in for the Razorpay SDK's RzpUpiSupportedAppsCallback.
package com.razorpay;

import java.util.List;

public interface RzpUpiSupportedAppsCallback {
    void onReceiveUpiSupportedApps(List<ApplicationDetails> upiUnderstandingApps);
}
