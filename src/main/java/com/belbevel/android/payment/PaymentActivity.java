/*
 * Base activity for the checkout: subclasses use its loader and dialog helpers and end through
 * finishWithError or finishWithResponse, both of which hide the loader, set the result and finish.
 * It stays registered with the default EventBus for its whole life, so subclass @Subscribe
 * handlers and the offline handler here receive posted events. A bank page started under
 * REQUEST_WEB_VIEW reports back through onActivityResult, which turns its answer into the final
 * result. Resources are found by name at runtime through id and string.
 */
package com.belbevel.android.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belbevel.android.payment.event.NetworkOfflineEvent;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.FragmentPaymentData;

import dmax.dialog.SpotsDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Host of the checkout screens: the loader, the error dialog and the results the checkout ends
 * with. Results: RESULT_OK with "checkoutData" whose response payload is set; -2 with
 * "error_code" and "error_description"; RESULT_CANCELED; -4 when the payment is still pending.
 */
public class PaymentActivity extends AppCompatActivity implements IntfOnFragmentDataPass {

    /**
     * These codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell the
     * outcomes apart by code alone.
     */
    public static final int RESULT_ERROR = -2;
    public static final int RESULT_PENDING = -4;
    /**
     * This is the request code for the bank page; onActivityResult acts on no other code.
     */
    public static final int REQUEST_WEB_VIEW = 2;

    /**
     * This is null whenever no loader is up; showProgressLoader and hideProgressLoader keep it so.
     */
    private AlertDialog progressLoader;
    /**
     * At most one error dialog is kept here, and showAlertDialog dismisses the previous one before
     * building a new one.
     */
    private AlertDialog alertDialog;
    /**
     * This is null until a checkout screen first passes data and is replaced on every later call.
     */
    protected FragmentPaymentData fragmentPaymentData;

    /**
     * Looks a resource up by name in this app's package and returns 0 when there is none, so
     * string then throws Resources.NotFoundException for a missing name.
     */
    protected int id(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    protected String string(String name) {
        return getString(id(name, "string"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before any subclass code runs, so a subclass must call
        // super.onCreate first for events it posts during creation to reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Event delivery stops here, and the loader is dismissed so that no dialog outlives the
        // window.
        EventBus.getDefault().unregister(this);
        hideProgressLoader();
        super.onDestroy();
    }

    @Override
    public void cardDataFromFragment(FragmentPaymentData data) {
        this.fragmentPaymentData = data;
    }

    public void showProgressLoader() {
        // A loader already on screen is kept, so repeated calls never stack dialogs.
        if (progressLoader != null && progressLoader.isShowing()) {
            return;
        }
        // The loader is not cancelable, so back cannot dismiss it; only hideProgressLoader removes
        // it.
        progressLoader = new SpotsDialog.Builder().setContext(this).setMessage(string("belbevel_loader_label")).setCancelable(false).build();
        progressLoader.show();
    }

    public void hideProgressLoader() {
        if (progressLoader != null) {
            progressLoader.dismiss();
            // The field is cleared so that a second call does nothing and the next show builds a
            // fresh dialog.
            progressLoader = null;
        }
    }

    /** Tells the customer what went wrong; OK ends the checkout with resultCode and the error. */
    public void showAlertDialog(final int resultCode, final String errorCode, final String errorDescription) {
        // The loader is hidden first so it never covers the error.
        hideProgressLoader();
        // An activity that is already finishing gets no dialog, and its result stays whatever was
        // set before.
        if (isFinishing()) {
            return;
        }
        // Only one error dialog shows at a time: an earlier one still showing is dismissed and
        // replaced.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // The dialog is not cancelable, so the checkout ends only through OK, which carries the
        // code and description given here.
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(errorDescription)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithError(resultCode, errorCode, errorDescription);
                    }
                })
                .create();
        alertDialog.show();
    }

    /** Ends the checkout at once with the gateway's (or the checkout's) error. */
    public void transactionError(String errorCode, String errorDescription) {
        // Unlike showAlertDialog, no message is shown; the caller gets RESULT_ERROR straight away.
        finishWithError(RESULT_ERROR, errorCode, errorDescription);
    }

    /**
     * Both error paths end here, and the caller reads error_code and error_description from the
     * result intent.
     */
    private void finishWithError(int resultCode, String errorCode, String errorDescription) {
        hideProgressLoader();
        Intent data = new Intent();
        data.putExtra("error_code", errorCode);
        data.putExtra("error_description", errorDescription);
        setResult(resultCode, data);
        finish();
    }

    /** Ends the checkout with the gateway's answer. */
    protected void finishWithResponse(Checkout checkout) {
        hideProgressLoader();
        Intent data = new Intent();
        // The checkout travels as a Serializable extra under the same key that onActivityResult
        // and WebViewActivity use.
        data.putExtra("checkoutData", checkout);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the bank page's result is handled; any other request code goes to super alone.
        if (requestCode == REQUEST_WEB_VIEW) {
            hideProgressLoader();
            // Null data, as when the bank page is left with back, gives a null checkout.
            Checkout checkout = data == null ? null : (Checkout) data.getSerializableExtra("checkoutData");
            // Success needs all three conditions: RESULT_OK, a checkout and its response payload.
            // For example, RESULT_OK with a null payload still ends as RESULT_CANCELED.
            if (resultCode == RESULT_OK && checkout != null && checkout.getMerchantResponsePayload() != null) {
                finishWithResponse(checkout);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * The checkout screens ask for permissions through this activity, so its answers go on to
     * them (answers to a screen's own requests are routed by the fragment manager).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes whose upper 16 bits are nonzero are skipped. For example, 5 is forwarded to every
        // attached fragment whether or not it asked, while 65541 (1 << 16 | 5) is not.
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /** Back asks whether to leave; leaving cancels the payment. */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone never closes the checkout, and Cancel
        // only closes this dialog.
        alertDialog = new AlertDialog.Builder(this)
                .setMessage(string("belbevel_back_press_dialog_message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        alertDialog.show();
    }

    @Subscribe
    public void onEvent(NetworkOfflineEvent event) {
        // Going offline counts as a checkout error: OK on the dialog ends with RESULT_ERROR.
        showAlertDialog(RESULT_ERROR, "ERROR_BELBEVEL_002", string("belbevel_offline_message"));
    }
}
