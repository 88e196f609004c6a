// Stand-in for the Paytm payment SDK's transaction manager (a payment service that can't be reached
// from here). With the Paytm app installed the payment is handed to it and answered through the
// activity result; otherwise the web checkout opens and answers through the callback when its
// payer acts (pay, cancel, back); until then the payment stays pending, unpaid.
package com.paytm.pgsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class TransactionManager {
    public static final String PAYTM_PACKAGE = "net.one97.paytm";
    /** The web checkout now open, or null. */
    private static TransactionManager checkout;

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    public void startTransaction(Activity activity, int requestCode) {
        if (isEmpty(order.orderId) || isEmpty(order.mid) || isEmpty(order.txnToken)) {
            callback.onErrorProceed("Invalid order: orderId, mid and txnToken are required");
            return;
        }
        try {
            activity.getPackageManager().getPackageInfo(PAYTM_PACKAGE, 0);
            Intent intent = new Intent(PAYTM_PACKAGE + ".PAY").setPackage(PAYTM_PACKAGE)
                    .putExtra("orderId", order.orderId).putExtra("mid", order.mid)
                    .putExtra("txnToken", order.txnToken).putExtra("amount", order.amount);
            activity.startActivityForResult(intent, requestCode);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // No Paytm app: the web checkout.
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            callback.networkNotAvailable();
            return;
        }
        checkout = this;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** The web checkout's payer pays (a test's own call). */
    public static void pay() {
        TransactionManager open = finish();
        open.callback.onTransactionResponse(open.responseOf("TXN_SUCCESS", "01", "Txn Success"));
    }

    /** The web checkout's payer cancels the transaction. */
    public static void cancel() {
        TransactionManager open = finish();
        open.callback.onTransactionCancel("Transaction cancelled by the user", open.responseOf("TXN_FAILURE", "141", "User has not completed transaction."));
    }

    /** The web checkout's payer presses back. */
    public static void back() {
        finish().callback.onBackPressedCancelTransaction();
    }

    private static TransactionManager finish() {
        if (checkout == null) {
            throw new IllegalStateException("no Paytm checkout open");
        }
        TransactionManager open = checkout;
        checkout = null;
        return open;
    }

    private Bundle responseOf(String status, String code, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", status);
        bundle.putString("RESPCODE", code);
        bundle.putString("RESPMSG", message);
        bundle.putString("ORDERID", order.orderId);
        bundle.putString("TXNAMOUNT", order.amount);
        return bundle;
    }
}
