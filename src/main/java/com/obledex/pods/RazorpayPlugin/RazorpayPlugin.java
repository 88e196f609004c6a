/*
 * Handles the "com.obledex.pods/razorpay" method channel with three calls. makePayment launches
 * RazorpayActivity for a result and replies later, from onActivityResult. getPaymentMethods and
 * isValidVPA build a fresh Razorpay client from the call's apiKey and reply from its asynchronous
 * callbacks. The activity used to launch and build clients is set on attach and on every activity
 * start, and is cleared on detach. Only one payment reply is held at a time, in
 * razorpayPaymentResult.
 */
package com.obledex.pods.RazorpayPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obledex.pods.PodPlugin;
import com.obledex.pods.support.JsonCipher;
import com.razorpay.ApplicationDetails;
import com.razorpay.BaseRazorpay;
import com.razorpay.PaymentMethodsCallback;
import com.razorpay.Razorpay;
import com.razorpay.RzpUpiSupportedAppsCallback;
import com.razorpay.ValidateVpaCallback;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorpayPlugin implements PodPlugin, MethodCallHandler, PluginRegistry.ActivityResultListener {
    private Activity activity;
    private String RAZORPAY_TAG = "RAZORPAY";
    private final JsonCipher jsonCipher = new JsonCipher();
    /**
     * Lets onActivityResult pick out this plugin's result among all results delivered to the
     * shared listener.
     */
    private final int RAZORPAY_REQUEST_CODE = 56908;

    /**
     * Set by makePayment, answered once, then nulled; a second makePayment before the first
     * returns replaces it, and only the newer call gets a reply.
     */
    private Result razorpayPaymentResult;

    /**
     * The reply always has "name" set to paymentMethod; "methods" is added only for upi, wallet
     * and netbanking, e.g. {"name": "wallet", "methods": {walletCode: logoUrl}}.
     */
    private void getPaymentMethods(HashMap<String, Object> arguments, Result result) {
        final String apiKey = (String) arguments.get("apiKey");
        final String paymentMethod = (String) arguments.get("paymentMethod");

        final HashMap<String, Object> params = new HashMap<>();
        final Razorpay razorpay = new Razorpay(activity, apiKey);

        params.put("name", paymentMethod);

        // UPI ignores the client's method list and instead lists the UPI-capable apps installed on
        // the device.
        if (paymentMethod != null && paymentMethod.equals("upi")) {
            final HashMap<String, Object> installedUPIApps = new HashMap<>();
            BaseRazorpay.getAppsWhichSupportUpi(activity, new RzpUpiSupportedAppsCallback() {
                @Override
                public void onReceiveUpiSupportedApps(List<ApplicationDetails> upiUnderstandingApps) {
                    for (int i = 0; i < upiUnderstandingApps.size(); i++) {
                        final String iconBase64 = upiUnderstandingApps.get(i).getIconBase64();
                        // Drops everything up to the first comma, so "data:image/png;base64,AAAA"
                        // becomes "AAAA"; with no comma indexOf gives -1 and substring(0) keeps
                        // the whole string.
                        final String iconBase64ImageData = iconBase64.substring(iconBase64.indexOf(",") + 1);
                        final HashMap<String, Object> data = new HashMap<>();
                        data.put("packagename", upiUnderstandingApps.get(i).getPackageName());
                        data.put("icondata", iconBase64ImageData);
                        // Keyed by display name, so two apps with the same name leave only the
                        // later one.
                        installedUPIApps.put(
                                upiUnderstandingApps.get(i).getAppName(),
                                data
                        );
                    }

                    params.put("methods", installedUPIApps);
                    result.success(params);
                }
            });
        } else {
            razorpay.getPaymentMethods(new PaymentMethodsCallback() {
                @Override
                public void onPaymentMethodsReceived(String s) {
                    try {
                        JSONObject paymentMethods = new JSONObject(s);
                        if (paymentMethod != null && paymentMethod.equals("wallet")) {
                            final Map<String, Object> methods = new HashMap<>();
                            // Only wallets flagged true are listed, each mapped to its logo URL.
                            final Map<String, Object> wallets = jsonCipher.toMapOrEmpty(paymentMethods.getJSONObject("wallet"));
                            for (String wallet: wallets.keySet()) {
                                if ((boolean)wallets.get(wallet)) {
                                    methods.put(wallet, razorpay.getWalletLogoUrl(wallet));
                                }
                            }
                            params.put("methods", methods);
                            result.success(params);
                        } else if (paymentMethod != null && paymentMethod.equals("netbanking")) {
                            final Map<String, Object> methods = new HashMap<>();
                            // Every bank code is listed with its logo URL and the label the server
                            // sent for it.
                            final Map<String, Object> internetBanking = jsonCipher.toMapOrEmpty(paymentMethods.getJSONObject("netbanking"));
                            for (String netBankingKey: internetBanking.keySet()) {
                                final HashMap<String, Object> methodData = new HashMap<>();
                                methodData.put("logoURL", razorpay.getBankLogoUrl(netBankingKey));
                                methodData.put("label", internetBanking.get(netBankingKey));

                                methods.put(
                                        netBankingKey,
                                        methodData
                                );
                            }

                            params.put("methods", methods);
                            result.success(params);
                        } else {
                            // Any other method, or a null one, replies with only the name.
                            result.success(params);
                        }
                    } catch (JSONException ex) {
                        Log.d(RAZORPAY_TAG, ex.toString());
                        result.success(params);
                    }
                }

                @Override
                public void onError(String s)  {
                    // Log the error message received.
                    if (s != null) {
                        Log.d(RAZORPAY_TAG, s);
                    }
                    // Reported as a channel error with an empty code and the library message.
                    result.error("", s, null);
                }
            });
        }
    }

    private void isValidVPA(HashMap<String, Object> arguments, Result result) {
        final String apiKey = (String) arguments.get("apiKey");

        final String vpa = (String) arguments.get("vpa");

        final Razorpay razorpay = new Razorpay(activity, apiKey);

        razorpay.isValidVpa(vpa, new ValidateVpaCallback()  {
            @Override
            public void onFailure() {
                // A failed check replies false, the same reply as an invalid VPA.
                result.success(false);
            }


            @Override
            public void onResponse(boolean isValid) {
                result.success(isValid);
            }
        });
    }

    private void onMakePayment(HashMap<String, Object> arguments, Result result) {
        // Not answered here; the reply comes from onActivityResult when RazorpayActivity finishes.
        this.razorpayPaymentResult = result;

        final Intent intent = new Intent(activity, RazorpayActivity.class);
        // The whole argument map is passed as a serializable extra; RazorpayActivity reads it back
        // under the same key.
        intent.putExtra("arguments", arguments);
        activity.startActivityForResult(intent, RAZORPAY_REQUEST_CODE);
    }

    private void onRazorpayPaymentSuccess(Map<String, Object> params) {
        // Reply shape: {"status": "success", "data": map from RazorpayActivity with paymentId,
        // signature, orderId and status}.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        result.put("data", params);

        if (razorpayPaymentResult != null) {
            razorpayPaymentResult.success(result);
        }
        razorpayPaymentResult = null;
    }

    private void onRazorpayPaymentFail(String reason) {
        // The reply is always this fixed map, whatever reason is passed; the activity's failure
        // message appears only in the log written by onActivityResult.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "failed");
        result.put("data", "Payment failed");

        if (razorpayPaymentResult != null) {
            razorpayPaymentResult.success(result);
        }
        razorpayPaymentResult = null;
    }

    @Override
    public void init(BinaryMessenger messenger, Context context) {
        // The channel name must match the one the Dart side uses; the handler keeps the channel
        // alive, so no field holds it.
        final MethodChannel channel = new MethodChannel(messenger, "com.obledex.pods/razorpay");
        channel.setMethodCallHandler(this);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RAZORPAY_REQUEST_CODE) {
            // Only code 1, the value RazorpayActivity sets on success, counts as paid;
            // RESULT_CANCELED and any other code, for example from a system cancel, are failures.
            if (resultCode != 1) {
                if(data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        for(String key : bundle.keySet()) {
                            Object value = bundle.get(key);
                            Log.e(RAZORPAY_TAG, key + " : " + (value != null ? value : "NULL"));
                        }
                    }
                }
                onRazorpayPaymentFail(null);

            } else {
                // Reads the payment map RazorpayActivity stored under "paymentResultData".
                onRazorpayPaymentSuccess((Map<String, Object>)data.getSerializableExtra("paymentResultData"));
            }
        }
        // Always returns false, so other activity result listeners also receive this result, even
        // one handled here.
        return false;
    }

    @Override
    public void onAttach(ActivityPluginBinding binding) {
        // Registering the result listener here is what lets makePayment receive RazorpayActivity's
        // outcome.
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final Result result) {
        // Every handled call expects a map of arguments.
        HashMap<String, Object> arguments = call.arguments();
        switch (call.method) {
            case "makePayment":
                onMakePayment(arguments, result);
                break;
            case "getPaymentMethods":
                getPaymentMethods(arguments, result);
                break;
            case "isValidVPA":
                isValidVPA(arguments, result);
                break;
            default:
                // Unknown method names get this fixed error code instead of notImplemented.
                result.error("RAZORPAY_001", "Implementation not found!", null);
        }
    }

    @Override
    public void onStart(Activity activity) {
        // PodsPlugin forwards every activity start in the app, so activity tracks the most
        // recently started one, which can be RazorpayActivity itself.
        this.activity = activity;
    }

    @Override
    public void onDestroyed(Activity activity) {

    }

    @Override
    public void onDetach(ActivityPluginBinding binding) {
        // After detach, activity stays null until the next attach or activity start.
        binding.removeActivityResultListener(this);
        activity = null;
    }

    @Override
    public void dispose() {

    }
}
