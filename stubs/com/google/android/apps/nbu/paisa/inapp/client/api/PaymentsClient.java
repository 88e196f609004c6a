// Stand-in for the Google Pay in-app payments client: ready only when the Google Pay app is installed; pay opens that app.
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.NoSuchAlgorithmException;

/**
 * The payments client: asks whether Google Pay can pay, and starts a payment in it.
 */
public class PaymentsClient {

    public static final String GOOGLE_PAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";

    /** Whether the Google Pay app is installed (the is-ready-to-pay request). */
    public Task<Boolean> isReadyToPay(Activity activity, String isReadyToPayRequestJson) {
        boolean installed;
        try {
            activity.getPackageManager().getPackageInfo(GOOGLE_PAY_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return Tasks.forResult(installed);
    }

    /** Opens the Google Pay app with the payment data; its answer arrives under requestCode. */
    public void loadPaymentData(Fragment fragment, String paymentDataRequestJson, int requestCode) throws NoSuchAlgorithmException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        intent.setPackage(GOOGLE_PAY_PACKAGE);
        intent.putExtra("paymentDataRequest", paymentDataRequestJson);
        fragment.startActivityForResult(intent, requestCode);
    }
}
