/*
 * Drives the Razorpay pod end to end through a Console acting as the Dart side: each test executes
 * "call" lines on the pod's channel and reads the "reply" lines the console prints into an
 * in-memory buffer. The helpers share that buffer. call clears it before each call, and reply
 * scans it for the first matching line, so a reply is only found if it was printed after the last
 * reset. Checkout results that come later are released by afterCheckout, which advances
 * Robolectric's main looper past Razorpay.CHECKOUT_MILLIS and then settles the console.
 */
package com.obledex.pods.RazorpayPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.razorpay.Razorpay;

import io.flutter.host.Console;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RazorpayPluginTest {
    /**
     * The card payment the tests send. Variants are made with String.replace: swapping the email
     * value gives a request that gets an immediate failed reply.
     */
    private static final String PAYMENT = "{\"apiKey\":\"rzp_test_k1\",\"paymentMethod\":\"card\",\"orderId\":\"order_1\","
            + "\"amount\":\"50000\",\"email\":\"a@b.co\",\"phone\":\"9876543210\",\"cardNumber\":\"4111111111111111\","
            + "\"cvv\":\"123\",\"name\":\"A\",\"expiryYear\":\"2030\",\"expiryMonth\":\"12\"}";
    /**
     * The PrintStream is built with autoflush, so printed lines are in this buffer as soon as
     * execute returns and can be searched at once.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));

    @Before
    public void setUp() {
        // Every test runs against a started console, so setUp starts it before any call line is
        // executed.
        console.start();
    }

    /** The call's reply, as JSON after "success" (or the error line's rest). */
    private String call(String method, String arguments) {
        // Clearing first keeps an earlier call's reply from being taken for this one, and limits
        // later output.toString() checks to this call's lines.
        output.reset();
        console.execute("call com.obledex.pods/razorpay " + method + " " + arguments);
        // This is null when the method has not replied yet, as for a valid card payment whose
        // checkout is still open.
        return reply(method);
    }

    private String reply(String method) {
        // The trailing space means the result is the text after the method name, for example
        // "success {...}" or a line starting with "error".
        String prefix = "reply com.obledex.pods/razorpay " + method + " ";
        for (String line : output.toString().split("\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    private String afterCheckout() {
        // Moves the main looper's clock on by CHECKOUT_MILLIS so the open checkout's result is
        // delivered, then settles the console so its reply is printed before the buffer is
        // searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Razorpay.CHECKOUT_MILLIS));
        console.settle();
        return reply("makePayment");
    }

    @Test
    public void makePaymentThroughRazorpayActivity() throws Exception {
        // An invalid email is answered at once with the failed reply, and the activity finishes
        // with result 0 without any looper advance.
        assertEquals("success {\"data\":\"Payment failed\",\"status\":\"failed\"}",
                call("makePayment", PAYMENT.replace("a@b.co", "not-an-email")));
        assertTrue(output.toString().contains("finished RazorpayActivity result 0"));

        // A valid request starts RazorpayActivity and leaves the reply pending. Without
        // approveNextPayment, the reply after the checkout time is the same failed reply.
        assertEquals(null, call("makePayment", PAYMENT));
        assertTrue(output.toString().contains("started RazorpayActivity"));
        assertEquals("success {\"data\":\"Payment failed\",\"status\":\"failed\"}", afterCheckout());

        Razorpay.approveNextPayment();
        call("makePayment", PAYMENT);
        // The prefix "success " is cut off so that the rest parses as JSON.
        JSONObject paid = new JSONObject(afterCheckout().substring("success ".length()));
        assertEquals("success", paid.getString("status"));
        assertEquals("order_1", paid.getJSONObject("data").getString("orderId"));
        assertEquals("paid", paid.getJSONObject("data").getString("status"));
        assertTrue(paid.getJSONObject("data").getString("paymentId").startsWith("pay_"));
        assertEquals(64, paid.getJSONObject("data").getString("signature").length());

        Razorpay.approveNextPayment();
        call("makePayment", PAYMENT);
        // Back while a checkout is open is answered immediately with the failed reply, even though
        // approveNextPayment was set for this call.
        console.execute("back");
        assertEquals("success {\"data\":\"Payment failed\",\"status\":\"failed\"}", reply("makePayment"));
        // The payment abandoned by back is not answered later.
        output.reset();
        afterCheckout();
        assertFalse(output.toString().contains("reply"));
    }

    @Test
    public void makePaymentWithoutArgumentsFailsAndBackThenStillAnswers() {
        // Empty arguments also fail at once, with the activity finishing with result 0.
        assertEquals("success {\"data\":\"Payment failed\",\"status\":\"failed\"}", call("makePayment", ""));
        assertTrue(output.toString().contains("finished RazorpayActivity result 0"));

        // Builds the activity directly, outside the channel, to check its back handling alone:
        // result code 0 with "Back Pressed" under paymentResultData.
        RazorpayActivity activity = Robolectric.buildActivity(RazorpayActivity.class).setup().get();
        activity.onBackPressed();
        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("Back Pressed", shadowOf(activity).getResultIntent().getStringExtra("paymentResultData"));
    }

    @Test
    public void getPaymentMethodsPerMethodAndTheSdkError() throws Exception {
        ResolveInfo upiApp = new ResolveInfo();
        upiApp.activityInfo = new ActivityInfo();
        upiApp.activityInfo.packageName = "in.example.upi";
        upiApp.activityInfo.name = "in.example.upi.PayActivity";
        upiApp.nonLocalizedLabel = "Example UPI";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), upiApp);
        // substring(8) drops "success ", which is eight characters long.
        JSONObject upi = new JSONObject(call("getPaymentMethods", "{\"apiKey\":\"rzp_test_k1\",\"paymentMethod\":\"upi\"}").substring(8));
        JSONObject app = upi.getJSONObject("methods").getJSONObject("Example UPI");
        assertEquals("in.example.upi", app.getString("packagename"));
        // The icon's Base64 PNG without its data-URI prefix.
        assertTrue(app.getString("icondata").matches("[A-Za-z0-9+/]+=*"));

        // Wallets come back as a map from wallet name to an image URL. One wallet is checked as
        // present and one as absent.
        JSONObject wallets = new JSONObject(call("getPaymentMethods", "{\"apiKey\":\"rzp_test_k1\",\"paymentMethod\":\"wallet\"}").substring(8))
                .getJSONObject("methods");
        assertEquals("https://cdn.razorpay.com/wallet-sq/mobikwik.png", wallets.getString("mobikwik"));
        assertFalse(wallets.has("paytm"));

        JSONObject bank = new JSONObject(call("getPaymentMethods", "{\"apiKey\":\"rzp_test_k1\",\"paymentMethod\":\"netbanking\"}").substring(8))
                .getJSONObject("methods").getJSONObject("HDFC");
        assertEquals("HDFC Bank", bank.getString("label"));
        assertEquals("https://cdn.razorpay.com/bank/HDFC.gif", bank.getString("logoURL"));

        assertEquals("success {\"name\":\"card\"}", call("getPaymentMethods", "{\"apiKey\":\"rzp_test_k1\",\"paymentMethod\":\"card\"}"));
        // A bad key makes the lookup fail, and the pod answers with an error line whose code is
        // empty, hence the two spaces before the quoted JSON message.
        assertTrue(call("getPaymentMethods", "{\"apiKey\":\"bad\",\"paymentMethod\":\"wallet\"}").startsWith("error  \"{"));
    }

    @Test
    public void isValidVpaAndAnUnknownMethod() {
        assertEquals("success true", call("isValidVPA", "{\"apiKey\":\"rzp_test_k1\",\"vpa\":\"someone@okbank\"}"));
        assertEquals("success false", call("isValidVPA", "{\"apiKey\":\"rzp_test_k1\",\"vpa\":\"someone\"}"));
        // A check that fails (no key to check with) is answered as invalid.
        assertEquals("success false", call("isValidVPA", "{\"apiKey\":\"bad\",\"vpa\":\"someone@okbank\"}"));
        // A method the pod does not handle is answered with code RAZORPAY_001, that message and
        // null details.
        assertEquals("error RAZORPAY_001 \"Implementation not found!\" null", call("refund", "{}"));
    }
}
