/*
 * Bridges a Flutter method channel to the Paytm payment SDK. isPaytmInstalled answers at once from
 * the package manager, while makePayment builds a PaytmOrder, starts a TransactionManager and
 * stores the Result. The stored Result is answered once, either by a failure from the SDK callback
 * or by onActivityResult for REQUEST_CODE, and is then cleared. init must run before
 * isPaytmInstalled because it stores the Context. An Activity from onAttach or onStart must be
 * present before makePayment.
 */
package com.obledex.pods.paytm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obledex.pods.PodPlugin;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.HashMap;
import java.util.Map;

public class PaytmPlugin implements PodPlugin, MethodCallHandler, ActivityResultListener {

    /**
     * Passed to startTransaction and matched in onActivityResult, so the two always agree.
     */
    private static final int REQUEST_CODE = 56908;
    private Activity activity;
    /**
     * Pending makePayment reply. It is cleared after the first sendFailure or sendSuccess, so
     * later outcomes are dropped.
     */
    private Result result;
    private Context context;

    @Override
    public void init(@NonNull BinaryMessenger messenger, @NonNull Context context) {
        this.context = context;
        MethodChannel channel = new MethodChannel(messenger, "com.obledex.pods/paytm");
        channel.setMethodCallHandler(this);
    }

    /**
     * Replies true only if getPackageInfo finds net.one97.paytm. A NameNotFoundException or any
     * other exception gives false, never a channel error.
     */
    private void checkPaytmInstalled(HashMap<String, Object> arguments, Result result) {
        PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo("net.one97.paytm", PackageManager.GET_ACTIVITIES);
            result.success(true);
        } catch (PackageManager.NameNotFoundException e) {
            result.success(false);
        } catch (Exception e) {
            result.success(false);
        }
    }

    private void startPayment(HashMap<String, Object> args, Result result) {
        this.result = result;

        // All five values are cast to String, so the caller must send amount as text, such as
        // "10.00", not as a number. A missing key becomes null.
        String orderId = (String) args.get("orderId");
        String mid = (String) args.get("mid");
        String txnToken = (String) args.get("txnToken");
        String amount = (String) args.get("amount");
        String callBackUrl = (String) args.get("callBackUrl");

        final PaytmOrder pgOrder = new PaytmOrder(orderId, mid, txnToken, amount, callBackUrl);

        // the callback reports every failure outcome back to Flutter
        final TransactionManager paytmService = new TransactionManager(pgOrder, new PaytmPaymentTransactionCallback() {
            @Override
            public void onBackPressedCancelTransaction() {
                // Back pressed and a cancelled transaction send the same cancellation message.
                sendFailure("TRANSACTION CANCELLED");
            }

            @Override
            public void onErrorProceed(String inErrorMessage) {
                sendFailure("SOMETHING WENT WRONG!");
            }

            @Override
            public void networkNotAvailable() {
                sendFailure("NETWORK NOT AVAILABLE");
            }

            @Override
            public void onTransactionCancel(String inErrorMessage, Bundle inResponse) {
                sendFailure("TRANSACTION CANCELLED");
            }

            // Success reaches Flutter only through onActivityResult, the sole caller of
            // sendSuccess.
            @Override
            public void onTransactionResponse(Bundle inResponse) {

            }

        });

        // If startTransaction throws, the error is logged and a failure reply is sent at once.
        try {
            paytmService.startTransaction(activity, REQUEST_CODE);
        } catch (Exception e) {
            Log.e("PAYTM", e.getMessage());
            sendFailure("SOMETHING WENT WRONG!");
        }
    }

    /**
     * Replies with status failed and msg under data, then clears the Result.
     */
    private void sendFailure(String msg) {
        Map<String, String> data = new HashMap<>();
        data.put("status", "failed");
        data.put("data", msg);

        if (result != null) {
            result.success(data);
        }
        result = null;
    }

    /**
     * Replies with status success and the raw response string under data, then clears the Result.
     */
    private void sendSuccess(String data) {
        Map<String, String> reply = new HashMap<>();
        reply.put("status", "success");

        reply.put("data", data);

        if (result != null) {
            result.success(reply);
        }
        result = null;
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {

        HashMap<String, Object> arguments = call.arguments();

        switch (call.method) {
            case "makePayment":
                startPayment(arguments, result);
                break;
            case "isPaytmInstalled":
                checkPaytmInstalled(arguments, result);
                break;
            default:
                result.notImplemented();
        }
    }

    @Override
    public void onAttach(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetach(@NonNull ActivityPluginBinding binding) {
        binding.removeActivityResultListener(this);
        activity = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE) {
            // A null intent or RESULT_CANCELED reports failure. Any other result code is treated
            // as success and forwards the response extra as a string, which may be null.
            if (data == null || resultCode == Activity.RESULT_CANCELED) {
                sendFailure("Payment failed!");
            } else {
                String response = data.getStringExtra("response");
                sendSuccess(response);
            }
        }

        // Returns false for every request code, marking the result as not handled.
        return false;
    }

    /**
     * Also replaces the Activity used by startTransaction with the latest one passed in.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void dispose() {

    }
}
