/*
 * Bridges a Flutter method channel to the Belbevel checkout SDK. makePayment builds a Checkout
 * from the call arguments, picks one payment mode and opens the SDK payment screen, while
 * getUPIPaymentModes replies at once with the UPI apps the SDK reports. The makePayment reply is
 * not sent from onMethodCall: the Result is stored in a field and answered later from
 * onActivityResult through sendSuccess or sendFailure, each of which clears it. startPayment must
 * build both the checkout and intent fields before it hands off to a mode method. An Activity must
 * already be set by onAttach or onStart before either channel method runs.
 */
package com.obledex.pods.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obledex.pods.PodPlugin;
import com.belbevel.android.payment.PaymentActivity;
import com.belbevel.android.payment.PaymentModesActivity;
import com.belbevel.android.payment.model.Checkout;
import com.belbevel.android.payment.model.request.UPIDTO;
import com.belbevel.android.payment.model.response.UPIIntentResponse;

import com.google.gson.Gson;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BelbevelPlugin implements PodPlugin, MethodCallHandler, ActivityResultListener {

    /**
     * Pending makePayment reply, set by startPayment and nulled after one reply. A second
     * makePayment before the first finishes overwrites it, so only the newest caller is answered.
     */
    private Result result;
    /**
     * Host Activity from onAttach or onStart, cleared by onDetach. startPayment, launchCheckout
     * and getUPIPaymentModes all dereference it.
     */
    private Activity activity;
    /**
     * Authorization intent created for each payment in startPayment and filled in by whichever
     * mode method runs next.
     */
    Intent intent;
    /**
     * Checkout for the current payment. The mode methods add their own fields before putting it
     * into the intent as checkoutData.
     */
    private Checkout checkout;

    @Override
    public void init(@NonNull BinaryMessenger messenger, @NonNull Context context) {
        // The Dart side must use this same channel name; calls on it reach onMethodCall.
        MethodChannel channel = new MethodChannel(messenger, "com.obledex.pods/belbevel");
        channel.setMethodCallHandler(this);
    }


    /**
     * Copies the parsed request into a fresh Checkout and creates the SDK intent carrying the
     * public key. It then hands off to exactly one mode method, chosen by request.method, and each
     * mode method ends by calling launchCheckout.
     */
    private void startPayment(HashMap<String, Object> args, Result result) {
        this.result = result;
        PaymentRequest request = new PaymentRequest(args);

        this.checkout = new Checkout();
        checkout.setMerchantIdentifier(request.merchantIdentifier);
        // The order id fills both the transaction identifier and the reference, and the user id
        // fills both the consumer identifier and the consumer account number.
        checkout.setTransactionIdentifier(request.orderId);
        checkout.setTransactionReference(request.orderId);
        checkout.setTransactionAmount(request.amount);
        checkout.setTransactionDateTime(request.date);
        checkout.setConsumerIdentifier(request.userId);
        checkout.setConsumerEmailID(request.email);
        checkout.setConsumerMobileNumber(request.phone);
        checkout.setConsumerAccountNo(request.userId);
        // A single cart item carries the full request amount.
        checkout.addCartItem("FIRST", request.amount, "0.0", "0.0", "", "", "", "");
        checkout.setTransactionType("SALE");
        checkout.setTransactionSubType("DEBIT");
        checkout.setTransactionCurrency("INR");

        intent = PaymentModesActivity.Factory.getAuthorizationIntent(activity.getApplicationContext(), true);
        intent.putExtra("belbevel.payment.publicKey", request.publicKey);

        // Method strings are compared exactly. null or any unlisted value, such as "UPI" in upper
        // case or "emi", falls through to payAllModes.
        if (request.method != null && request.method.equals("netbanking")) {
            payNetbanking();
        } else if (request.method != null && request.method.equals("card")) {
            CardDetails cardDetails = new CardDetails(request.paymentOptionsData);
            applyCardDetails(cardDetails);
        } else if (request.method != null && request.method.equals("upi")) {
            UpiParams params = new UpiParams(request.paymentOptionsData);
            applyUpiDetails(params);
        } else if (request.method != null && request.method.equals("wallet")) {
            payWallet();
        } else {
            payAllModes();
        }

    }

    /**
     * With card data present, the card fields are set and the transaction is marked as a
     * registration and as merchant-initiated. Without card data, merchant-initiated is N and the
     * token fields get fixed literal values. Both branches request the Cards mode.
     */
    private void applyCardDetails(CardDetails cardDetails) {
        if (cardDetails.cardDetailsAvailable) {
            checkout.setPaymentInstrumentIdentifier(cardDetails.cardNumber);
            checkout.setPaymentInstrumentExpiryMonth(cardDetails.expireMonth);
            checkout.setPaymentInstrumentExpiryYear(cardDetails.expiryYear);
            checkout.setPaymentInstrumentVerificationCode(cardDetails.cvv);
            checkout.setPaymentInstrumentHolderName(cardDetails.nameOnCard);

            checkout.setTransactionIsRegistration("Y");
            checkout.setTransactionMerchantInitiated("Y");

            intent.putExtra("belbevel.payment.requestedPaymentMode", "Cards");
        } else {
            checkout.setTransactionMerchantInitiated("N");
            checkout.setPaymentMethodToken("00000");
            checkout.setPaymentInstrumentToken("");
            checkout.setPaymentInstrumentVerificationCode(null);
        }

        intent.putExtra("belbevel.payment.requestedPaymentMode", "Cards");
        intent.putExtra("checkoutData", this.checkout);

        launchCheckout(intent);
    }

    /**
     * Requests the All mode. Used when the method is null or not recognised.
     */
    private void payAllModes() {

        intent.putExtra("belbevel.payment.requestedPaymentMode", "All");
        intent.putExtra("checkoutData", this.checkout);

        launchCheckout(intent);
    }

    /**
     * Sends the checkout unchanged apart from requesting the Netbanking mode.
     */
    private void payNetbanking() {

        intent.putExtra("belbevel.payment.requestedPaymentMode", "Netbanking");
        intent.putExtra("checkoutData", this.checkout);

        launchCheckout(intent);
    }

    /**
     * Sets a default method token, then for upi_intent or upi_collect replaces it with the
     * caller's code only when that code is positive. For example, intentCode 0 keeps the default,
     * while intentCode 7 sends "7". Any other upiType still launches, but with no requested mode
     * on the intent. A null upiType throws NullPointerException before launch.
     */
    private void applyUpiDetails(UpiParams upiParams) {
        checkout.setPaymentMethodToken("13820");

        checkout.setTransactionMerchantInitiated("Y");

        checkout.setMerchantAdditionalParamsUpiTimeout(upiParams.timeout);

        if (upiParams.upiType.equals("upi_intent")) {
            if (upiParams.intentCode > 0) {
                checkout.setPaymentMethodToken(String.valueOf(upiParams.intentCode));
            }
            // In the intent flow, the target UPI app is chosen by its packageName.
            UPIDTO upiObjData = new UPIDTO();
            upiObjData.setPackageName(upiParams.packageName);
            checkout.setMerchantAdditionalParamsUPIDTO(upiObjData);

            intent.putExtra("belbevel.payment.requestedPaymentMode", "UPIIntent");
        } else if (upiParams.upiType.equals("upi_collect")) {
            if (upiParams.collectCode > 0) {
                checkout.setPaymentMethodToken(String.valueOf(upiParams.collectCode));
            }
            // The collect flow sends the payer's VPA instead of an app package.
            checkout.setConsumerVPA(upiParams.vpaId);
            intent.putExtra("belbevel.payment.requestedPaymentMode", "UPICollect");
        }

        intent.putExtra("checkoutData", this.checkout);

        launchCheckout(intent);
    }

    /**
     * Marks the transaction as not merchant-initiated and requests the Wallet mode.
     */
    private void payWallet() {
        checkout.setTransactionMerchantInitiated("N");

        intent.putExtra("belbevel.payment.requestedPaymentMode", "Wallet");
        intent.putExtra("checkoutData", this.checkout);

        launchCheckout(intent);
    }

    /**
     * Replies with status failed and a fixed data text, copying errorCode and errorMessage from
     * res; a missing key puts null in the reply. The Result is cleared afterwards, so any later
     * outcome for the same payment sends nothing.
     */
    private void sendFailure(Map<String, Object> res) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", "failed");
        data.put("data", "Payment Payment failed");
        data.put("errorCode", res.get("errorCode"));
        data.put("errorMessage", res.get("errorMessage"));

        if (result != null) {
            result.success(data);
        }
        result = null;
    }

    /**
     * Replies with status success, with the response JSON serialized as a string under data, then
     * clears the Result.
     */
    private void sendSuccess(JSONObject response) {
        Map<String, String> data = new HashMap<>();
        data.put("status", "success");
        data.put("data", response.toString());

        if (result != null) {
            result.success(data);
        }
        result = null;
    }

    /**
     * Adds default SDK settings and opens the payment screen with request code 7281, the code
     * onActivityResult filters on. A thrown exception is printed and the method returns normally.
     */
    private void launchCheckout(Intent intent) {
        if (intent != null) {
            try {
                PaymentModesActivity.Settings webServiceSettings = new PaymentModesActivity.Settings();
                intent.putExtra("settingData", webServiceSettings);
                activity.startActivityForResult(intent, 7281);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        HashMap<String, Object> args = call.arguments();

        if ("makePayment".equals(call.method)) {
            startPayment(args, result);
        } else if ("getUPIPaymentModes".equals(call.method)) {
            // getUPIPaymentModes answers synchronously. It returns a list of maps when the SDK
            // status code is "0", and the list is empty if the SDK reports no apps. Otherwise it
            // returns TECHPROCESS_ERROR, which is also the reply for a missing or null
            // merchantIdentifier or a null SDK response.
            if (args.containsKey("merchantIdentifier") && args.get("merchantIdentifier") != null) {
                String merchantIdentifier = (String) args.get("merchantIdentifier");
                List upiApps = new ArrayList<HashMap<String, Object>>();
                UPIIntentResponse upiResponse = PaymentModesActivity.Factory.getUPIResponse(activity, merchantIdentifier, null);
                if (upiResponse != null) {

                    if (upiResponse.getStatusCode() != null && upiResponse.getStatusCode().equalsIgnoreCase("0")) {

                        if (upiResponse.getAppsList() != null && upiResponse.getAppsList().size() > 0) {

                            for (UPIDTO data : upiResponse.getAppsList()) {
                                // Each app map uses the keys bankCode, icondata (the base64
                                // value), name and packagename.
                                HashMap<String, Object> item = new HashMap<>();
                                item.put("bankCode", data.getBankCode());
                                item.put("icondata", data.getBase64());
                                item.put("name", data.getName());
                                item.put("packagename", data.getPackageName());

                                upiApps.add(item);

                            }

                        }

                        result.success(upiApps);
                    } else {
                        result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
                    }

                } else {
                    result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
                }

            } else {
                result.error("TECHPROCESS_ERROR", "Failed to get payment details", null);
            }

        } else {
            result.notImplemented();
        }

    }

    /**
     * Registering the listener here is what routes the SDK screen's result back to
     * onActivityResult.
     */
    @Override
    public void onAttach(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetach(@NonNull ActivityPluginBinding binding) {
        // Undoes onAttach. Later calls need a new Activity from onAttach or onStart.
        binding.removeActivityResultListener(this);
        activity = null;
    }


    /**
     * Only request code 7281 is handled, yet the method returns true for every code.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 7281) {

            // RESULT_OK with a null intent sends no reply.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    try {
                        // The returned Checkout holds the SDK response payload. Any null along
                        // these getter chains throws and is caught by the outer catch, which
                        // prints the trace.
                        Checkout transactionData = (Checkout) data.getSerializableExtra("checkoutData");
                        String statusCode = transactionData.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getStatusCode();
                        String amount = transactionData.getMerchantResponsePayload().getPaymentMethod().getPaymentTransaction().getAmount();
                        String txnId = transactionData.getMerchantResponsePayload().getMerchantTransactionIdentifier();
                        String instrumentAliasName = transactionData.getMerchantResponsePayload().getPaymentMethod().getInstrumentAliasName();
                        String instrumentToken = transactionData.getMerchantResponsePayload().getPaymentMethod().getInstrumentToken();


                        // Only the status code 0300 is reported as success. Any other code becomes
                        // a failure with that code as errorCode and an empty message.
                        if (statusCode.equals("0300")) {
                            Gson serializer = new Gson();
                            // The whole payload is serialized with Gson. Then amount, orderId,
                            // status 1, instrumentAliasName and instrumentToken are added at the
                            // top level, overwriting any keys with the same names.
                            String json = serializer.toJson(transactionData.getMerchantResponsePayload());
                            try {
                                JSONObject obj = new JSONObject(json);
                                obj.put("amount", amount);
                                obj.put("orderId", txnId);
                                obj.put("status", 1);
                                obj.put("instrumentAliasName", instrumentAliasName);
                                obj.put("instrumentToken", instrumentToken);
                                sendSuccess(obj);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {

                            Map<String, Object> res = new HashMap<>();
                            res.put("errorCode", statusCode);
                            res.put("errorMessage", "");
                            sendFailure(res);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == PaymentActivity.RESULT_ERROR) {
                // Without an intent or either extra, the reply carries the single-space message.
                if (data != null && data.hasExtra("error_code") && data.hasExtra("error_description")) {

                    String errorCode = data.getStringExtra("error_code");

                    Map<String, Object> res = new HashMap<>();
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        for (String key : bundle.keySet()) {
                            // Every extra's name, not its value, is logged under the "BELBEVEL" tag.
                            Log.e("BELBEVEL", key);
                        }
                    }

                    // errorCode is sent empty here even though the SDK supplied error_code.
                    res.put("errorCode", "");
                    // Only ERROR_BELBEVEL_023 gets a readable message. All other codes get a single
                    // space.
                    if (errorCode.equals("ERROR_BELBEVEL_023")) {
                        res.put("errorMessage", "Enter valid card details");
                    } else {
                        res.put("errorMessage", " ");
                    }

                    sendFailure(res);
                } else {
                    Map<String, Object> res = new HashMap<>();
                    res.put("errorCode", "");
                    res.put("errorMessage", " ");
                    sendFailure(res);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancellation and a pending result both go out with status failed and differ only
                // in errorMessage.
                Map<String, Object> res = new HashMap<>();
                res.put("errorCode", "");
                res.put("errorMessage", "Payment canceled by user");

                sendFailure(res);
            } else if (resultCode == PaymentActivity.RESULT_PENDING) {
                Map<String, Object> res = new HashMap<>();
                res.put("errorCode", "");
                res.put("errorMessage", "Payment is Pending");
                sendFailure(res);
            }
        }
        return true;
    }


    /**
     * Also replaces the Activity, so startPayment uses whichever Activity arrived last from
     * onAttach or onStart.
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
