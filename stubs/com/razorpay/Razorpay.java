// Stand-in for the Razorpay custom checkout SDK (a payment gateway that can't be reached from here):
// payment methods from its own table, VPA and field checks by format, and a checkout that declines
// every payment unless approveNextPayment() was called first.
package com.razorpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Razorpay extends OtpelfBaseRazorpay {
    public static final int PAYMENT_FAILED = 1;
    /** How long the checkout takes to answer after submit. */
    public static final long CHECKOUT_MILLIS = 2000;

    private static final String PAYMENT_METHODS = "{\"card\":true,\"upi\":true,"
            + "\"netbanking\":{\"HDFC\":\"HDFC Bank\",\"ICIC\":\"ICICI Bank\",\"SBIN\":\"State Bank of India\",\"UTIB\":\"Axis Bank\"},"
            + "\"wallet\":{\"paytm\":false,\"mobikwik\":true,\"freecharge\":true,\"airtelmoney\":false}}";
    private static final Pattern KEY = Pattern.compile("rzp_(test|live)_[A-Za-z0-9]+");
    private static final Pattern VPA = Pattern.compile("[A-Za-z0-9._-]{2,256}@[A-Za-z]{2,64}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    private static boolean approveNext;

    private final String key;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private Runnable pending;

    public Razorpay(Activity activity, String key) {
        super(activity);
        this.key = key;
    }

    /** The payer's bank approves the next payment submitted (a test's own call). */
    public static void approveNextPayment() {
        approveNext = true;
    }

    public void getPaymentMethods(PaymentMethodsCallback callback) {
        // Only the key's format is checked, and the fixed table goes back at once on the calling
        // thread; the SDK asks Razorpay's servers and calls back when they answer.
        if (key == null || !KEY.matcher(key).matches()) {
            callback.onError("{\"error\":{\"code\":\"BAD_REQUEST_ERROR\",\"description\":\"The api key provided is invalid\"}}");
            return;
        }
        callback.onPaymentMethodsReceived(PAYMENT_METHODS);
    }

    public String getWalletLogoUrl(String wallet) {
        return "https://cdn.razorpay.com/wallet-sq/" + wallet + ".png";
    }

    public String getBankLogoUrl(String bank) {
        return "https://cdn.razorpay.com/bank/" + bank + ".gif";
    }

    public void isValidVpa(String vpa, ValidateVpaCallback callback) {
        if (vpa == null || key == null || !KEY.matcher(key).matches()) {
            callback.onFailure();
            return;
        }
        callback.onResponse(VPA.matcher(vpa).matches());
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public void setWebviewClient(RazorpayWebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(RazorpayWebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void validateFields(JSONObject data, ValidationListener listener) throws JSONException {
        Map<String, String> errors = new HashMap<>();
        if (!data.optString("amount").matches("[1-9][0-9]*")) {
            errors.put("amount", "Amount must be a whole number of paise");
        }
        if (!data.optString("contact").matches("\\+?[0-9]{8,15}")) {
            errors.put("contact", "Invalid contact number");
        }
        if (!EMAIL.matcher(data.optString("email")).matches()) {
            errors.put("email", "Invalid email");
        }
        JSONObject methods = new JSONObject(PAYMENT_METHODS);
        switch (data.optString("method")) {
            case "card":
                if (!luhn(data.optString("card[number]"))) {
                    errors.put("card[number]", "Invalid card number");
                }
                if (!data.optString("card[expiry_month]").matches("0?[1-9]|1[0-2]")) {
                    errors.put("card[expiry_month]", "Invalid expiry month");
                }
                if (!data.optString("card[expiry_year]").matches("[0-9]{2}")) {
                    errors.put("card[expiry_year]", "Invalid expiry year");
                }
                if (!data.optString("card[cvv]").matches("[0-9]{3,4}")) {
                    errors.put("card[cvv]", "Invalid CVV");
                }
                break;
            case "netbanking":
                if (!methods.getJSONObject("netbanking").has(data.optString("bank"))) {
                    errors.put("bank", "Invalid bank");
                }
                break;
            case "wallet":
                if (!methods.getJSONObject("wallet").optBoolean(data.optString("wallet"))) {
                    errors.put("wallet", "Wallet not enabled");
                }
                break;
            case "upi":
                if ("intent".equals(data.optString("_[flow]"))) {
                    if (data.optString("upi_app_package_name").isEmpty()) {
                        errors.put("upi_app_package_name", "UPI app is required");
                    }
                } else if (!VPA.matcher(data.optString("vpa")).matches()) {
                    errors.put("vpa", "Invalid VPA");
                }
                break;
            default:
                errors.put("method", "Invalid payment method");
        }
        if (errors.isEmpty()) {
            listener.onValidationSuccess();
        } else {
            listener.onValidationError(errors);
        }
    }

    private static boolean luhn(String number) {
        if (!number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The checkout page opens in the web view; its answer comes CHECKOUT_MILLIS later. */
    public void submit(JSONObject data, PaymentResultWithDataListener listener) {
        final String orderId = data.optString("order_id");
        final boolean approved = approveNext;
        approveNext = false;
        if (webView != null) {
            webView.loadData("<html><body>Paying " + data.optString("amount") + " paise</body></html>", "text/html", "utf-8");
        }
        pending = () -> {
            pending = null;
            if (approved) {
                String paymentId = "pay_" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
                listener.onPaymentSuccess(paymentId, new PaymentData(paymentId, orderId, sign(orderId + "|" + paymentId)));
            } else {
                listener.onPaymentError(PAYMENT_FAILED, "{\"error\":{\"code\":\"BAD_REQUEST_ERROR\","
                        + "\"description\":\"Payment declined by the bank\",\"reason\":\"payment_failed\"}}",
                        new PaymentData(null, orderId, null));
            }
        };
        handler.postDelayed(pending, CHECKOUT_MILLIS);
    }

    private String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The HMAC is keyed with the key id given to the constructor; Razorpay signs
            // order_id|payment_id with the account's key secret, so this signature matches only a
            // check keyed with the key id.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaving the checkout abandons the payment being processed: no answer comes for it. */
    public void onBackPressed() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    /** The checkout never leaves its web view here, so no other activity's result belongs to it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
