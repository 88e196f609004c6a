// Stand-in for the Razorpay SDK's OtpelfBaseRazorpay: the permission answers the checkout asked for
// (the real one reads the bank's OTP SMS once allowed).
package com.razorpay;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class OtpelfBaseRazorpay extends BaseRazorpay {
    protected OtpelfBaseRazorpay(Activity activity) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            Log.d("Razorpay", permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
        }
    }
}
