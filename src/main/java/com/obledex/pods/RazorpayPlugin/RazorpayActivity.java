/*
 * Runs one payment in a web view and returns its outcome to the activity that started it. onCreate
 * reads the argument map from the intent, builds the Razorpay client with the apiKey, binds the
 * layout's web view, fetches payment methods for logging, then calls startPayment. startPayment
 * turns the arguments into a JSON payload, validates it, and submits it with the web view visible.
 * Every outcome ends in setResult and finish under the extra "paymentResultData": result code 1
 * with a map of payment fields on success, RESULT_CANCELED with a message string otherwise.
 * Activity results, permission results and back presses are forwarded to the client.
 */
package com.obledex.pods.RazorpayPlugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obledex.pods.R;
import com.razorpay.OtpelfBaseRazorpay;
import com.razorpay.PaymentData;
import com.razorpay.PaymentMethodsCallback;
import com.razorpay.PaymentResultWithDataListener;
import com.razorpay.Razorpay;
import com.razorpay.RazorpayWebChromeClient;
import com.razorpay.RazorpayWebViewClient;
import com.razorpay.ValidationListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RazorpayActivity extends AppCompatActivity {
    /**
     * Built in onCreate; the null checks in the forwarding callbacks cover the case where it was
     * never built.
     */
    Razorpay razorpay;

    /**
     * Hidden except while a payment is submitted; each result callback hides it again.
     */
    private WebView webview;

    /**
     * A failed view lookup or setWebView is only logged; execution continues and the custom
     * clients are still installed.
     */
    private void createWebView(Activity activity) {
        try {
            webview = activity.findViewById(R.id.payment_webview);
            razorpay.setWebView(webview);
        } catch (final Exception e) {
            Log.e("RAZORPAY", e.getMessage());
        }

        // Overrides call super first so the library client keeps its own page handling; they only
        // add debug logging.
        razorpay.setWebviewClient(new RazorpayWebViewClient(razorpay) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("TAG", "Custom client onPageFinished");

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("TAG", "Custom client onPageStarted");
            }
        });

        // The progress override only delegates to the library client.
        razorpay.setWebChromeClient(new RazorpayWebChromeClient(razorpay) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (razorpay != null) {
            // Hands results of activities started during the payment back to the client so it can
            // continue the flow.
            razorpay.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Any back press ends the flow as a failure with the message "Back Pressed". It never
        // navigates back inside the web view.
        // razorpay stays null if onCreate threw before constructing it.
        if (razorpay != null) {
            razorpay.onBackPressed();
            webview.setVisibility(View.GONE);
        }
        processPaymentFailed("Back Pressed");
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razorpay);
        try {
            // Expects the HashMap put by RazorpayPlugin.onMakePayment. Any exception in this block
            // ends the activity with result 0.
            HashMap<String,Object> arguments = (HashMap<String,Object>) getIntent().getSerializableExtra("arguments");
            // The extras map must hold the key as a String; a null map or wrong type throws and is
            // caught below.
            razorpay = new Razorpay(this, (String) arguments.get("apiKey"));
            createWebView(this);

            // The fetched methods are only printed and errors are ignored; startPayment runs right
            // after without waiting for this callback.
            razorpay.getPaymentMethods(new PaymentMethodsCallback() {
                @Override
                public void onPaymentMethodsReceived(String s) {
                    try {
                        JSONObject paymentMethods = new JSONObject(s);
                        System.out.println(paymentMethods);
                    } catch (Exception ex) {
                        Log.e("RAZORPAY_ERROR", ex.getMessage());
                    }
                }

                @Override
                public void onError(String s) {
                }
            });

            startPayment(arguments);
        } catch (Exception ex) {
            Log.e("RAZORPAY_ERROR", ex.getMessage());
            processPaymentFailed("Exception:" + ex.toString());
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Referenced through the base client type; null when onCreate failed before building the
        // client.
        OtpelfBaseRazorpay baseRazorpay = this.razorpay;
        if (baseRazorpay != null) {
            baseRazorpay.onRequestPermissionsResult (requestCode, permissions, grantResults);
        }
    }

    /**
     * Every value is cast to String, so a non-String argument throws ClassCastException before the
     * try below; when called from onCreate that lands in onCreate's catch.
     */
    public void startPayment(Map<String,Object> arguments) {
        final String paymentMethod = (String) arguments.get("paymentMethod");
        final String orderId = (String) arguments.get("orderId");
        final String amount = (String) arguments.get("amount");
        final String email = (String) arguments.get("email");
        final String phone = (String) arguments.get("phone");
        final String cardNumber = (String) arguments.get("cardNumber");
        final String cvv = (String) arguments.get("cvv");
        final String name = (String) arguments.get("name");
        final String expiryYear = (String) arguments.get("expiryYear");
        final String expiryMonth = (String) arguments.get("expiryMonth");
        final String bank = (String) arguments.get("bank");
        final String wallet = (String) arguments.get("wallet");
        final String upi = (String) arguments.get("upi");
        final String upiPaymentPackage = (String) arguments.get("upiPaymentPackage");
        final String upiId = (String) arguments.get("upiId");

        // Android's JSONObject.put with a null value removes the key, so arguments that are absent
        // or null simply do not appear in the payload.
        final JSONObject data = new JSONObject();

        try {
            // Currency is fixed to INR whatever the arguments say.
            data.put("currency", "INR");
            data.put("order_id", orderId);
            data.put("amount", amount);
            data.put("email", email);
            data.put("contact", phone);
            data.put("method", paymentMethod);

            if (paymentMethod != null && paymentMethod.equals("card")) {
                // Keeps the last two characters of the year: "2027" gives "27", "7" gives max(-1,
                // 0) = 0 and stays "7", and null becomes "".
                String shortExpiryYear = expiryYear == null ? "" : expiryYear.substring(Math.max(expiryYear.length() - 2, 0));
                data.put("card[name]", name);
                data.put("card[number]", cardNumber);
                data.put("card[expiry_month]", expiryMonth);
                data.put("card[expiry_year]", shortExpiryYear);
                data.put("card[cvv]", cvv);
            } else if (paymentMethod != null && paymentMethod.equals("netbanking")) {
                data.put("bank", bank);
            } else if (paymentMethod != null && paymentMethod.equals("wallet")) {
                data.put("wallet", wallet);
            } else if (paymentMethod != null && paymentMethod.equals("upi")) {
                // Intent flow when upi is exactly "intent", sending the chosen app package; any
                // other value, including null, uses the collect flow with the vpa.
                if (upi != null && upi.equals("intent")) {
                    data.put("upi_app_package_name", upiPaymentPackage);
                    data.put("_[flow]", "intent");
                } else {
                    data.put("vpa", upiId);
                }
            }

            // Every payment carries the same fixed note, whatever the arguments.
            JSONObject notesData = new JSONObject();
            notesData.put("custom_field", "Add Cash");
            data.put("notes", notesData);

            // Card details must not end up in the log
            Log.d("RAZORPAY", "Submitting payment, method: " + paymentMethod);

            // Nothing is shown or submitted unless validation succeeds; validation errors end the
            // activity as a failure with the error map as text.
            razorpay.validateFields(data, new ValidationListener() {
                @Override
                public void onValidationSuccess() {
                    try {
                        webview.setVisibility(View.VISIBLE);
                        // A submit that throws synchronously is reported as a failure, just like a
                        // payment error.
                        razorpay.submit(data, new PaymentResultWithDataListener()  {
                            @Override
                            public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData) {
                                webview.setVisibility(View.GONE);
                                Map<String,Object> params = new HashMap<>();
                                params.put("paymentId", paymentData.getPaymentId());
                                params.put("signature", paymentData.getSignature());
                                params.put("orderId", paymentData.getOrderId());
                                params.put("status", "paid");

                                processPaymentSuccess(params);
                            }

                            @Override
                            public void onPaymentError(int code, String response, PaymentData paymentData) {
                                webview.setVisibility(View.GONE);
                                // Only the response text is passed on; the numeric error code is
                                // dropped.
                                processPaymentFailed(response.toString());
                            }
                        });
                    } catch (Exception ex) {
                        processPaymentFailed("Exception:" + ex.toString());
                    }
                }

                @Override
                public void onValidationError(Map<String, String> error) {
                    processPaymentFailed("Exception:" + error.toString());
                }
            });
        } catch (Exception ex) {
            // Reached when building the JSON or calling validateFields throws; the exception text
            // is appended directly after the message with no separator.
            Intent intent = new Intent();
            intent.putExtra("paymentResultData", "Error in submitting payment details" + ex.toString());
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * RESULT_CANCELED and finish hand control back to the caller's onActivityResult with the
     * message under "paymentResultData".
     */
    private void processPaymentFailed(String message) {
        Intent intent = new Intent();
        intent.putExtra("paymentResultData", message);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Result code 1 is the value RazorpayPlugin tests for success; the map must be serializable to
     * travel in the intent, and the one built in onPaymentSuccess is a HashMap.
     */
    private void processPaymentSuccess(Map<String, Object> resultData) {
        Intent intent = new Intent();
        intent.putExtra("paymentResultData", (Serializable) resultData);
        setResult(1, intent);
        finish();
    }

}
