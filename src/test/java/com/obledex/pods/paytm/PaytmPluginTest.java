/*
 * Drives the com.obledex.pods/paytm method channel through a Console that prints into an in-memory
 * buffer, then checks the reply lines it prints for makePayment and isPaytmInstalled. After a
 * makePayment call, the tests call TransactionManager's static methods or feed an activity result,
 * and expect one reply for each outcome. Robolectric shadows control network state and the
 * installed packages. The buffer is shared by all calls, and replies() empties it, so each
 * assertion sees only the output since the previous one.
 */
package com.obledex.pods.paytm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.obledex.pods.PodsPlugin;
import com.paytm.pgsdk.TransactionManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.host.Console;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PaytmPluginTest {
    private static final String ORDER = "{\"orderId\":\"o1\",\"mid\":\"m1\",\"txnToken\":\"t1\",\"amount\":\"10.00\",\"callBackUrl\":\"https://cb.example/o1\"}";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The console writes every line it prints into output, with autoflush on, so the assertions
     * read what the calls printed.
     */
    private final Console console = new Console(new PrintStream(output, true));
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Starts the console before any test runs a command;
        // makePaymentBeforeAnActivityIsAttachedFails does not use it.
        console.start();
    }

    private String replies() {
        // The multiline regex drops every whole line that does not start with "reply ", so
        // "external x\nreply y\n" becomes "reply y\n". A last line without a trailing newline is
        // not removed. The reset means the next call sees only newer output.
        String text = output.toString().replaceAll("(?m)^(?!reply ).*\\n", "");
        output.reset();
        return text;
    }

    private static String failed(String message) {
        // The plugin answers a failure through success() with a map, not through error(). This
        // exact-string match depends on the console printing data before status.
        return "reply com.obledex.pods/paytm makePayment success {\"data\":\"" + message + "\",\"status\":\"failed\"}\n";
    }

    private void makePayment(String order) {
        console.execute("call com.obledex.pods/paytm makePayment " + order);
    }

    @Test
    public void makePaymentAnswersEachCallbackOutcome() {
        // Blanking only the quoted token keeps the rest of the order intact, so this call fails on
        // the empty txnToken alone.
        makePayment(ORDER.replace("\"t1\"", "\"\""));
        assertEquals(failed("SOMETHING WENT WRONG!"), replies());

        makePayment(ORDER);
        // back() and cancel() are both expected to produce the same cancelled reply.
        TransactionManager.back();
        assertEquals(failed("TRANSACTION CANCELLED"), replies());
        makePayment(ORDER);
        TransactionManager.cancel();
        assertEquals(failed("TRANSACTION CANCELLED"), replies());
        // A transaction response is not answered.
        makePayment(ORDER);
        TransactionManager.pay();
        assertEquals("", replies());

        // Removing the active network stays in effect for the rest of this test, so this case has
        // to run last.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        makePayment(ORDER);
        assertEquals(failed("NETWORK NOT AVAILABLE"), replies());
    }

    @Test
    public void makePaymentBeforeAnActivityIsAttachedFails() {
        BinaryMessenger messenger = new BinaryMessenger();
        // The plugin is attached to an engine only, with no activity, so even a full order with a
        // token fails.
        new PodsPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
        List<Object> replies = new ArrayList<>();
        // Map.of is immutable, and the copy hands the plugin a mutable HashMap.
        messenger.invokeMethod("com.obledex.pods/paytm", "makePayment", new HashMap<>(Map.of("orderId", "o1", "mid", "m1", "txnToken", "t1")),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        replies.add(result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {}

                    @Override
                    public void notImplemented() {}
                });
        // The reply is compared as a map, so key order does not matter here; the list also proves
        // there was exactly one reply.
        assertEquals(List.of(Map.of("status", "failed", "data", "SOMETHING WENT WRONG!")), replies);
    }

    @Test
    public void makePaymentThroughThePaytmAppAnswersFromTheActivityResult() {
        PackageInfo paytm = new PackageInfo();
        paytm.packageName = TransactionManager.PAYTM_PACKAGE;
        // Registering a package under TransactionManager.PAYTM_PACKAGE makes makePayment take the
        // app route instead of the callback route.
        shadowOf(context.getPackageManager()).installPackage(paytm);
        Activity activity = console.mainActivity();

        makePayment(ORDER);
        // The console prints an "external" line for the launched intent. replies() would drop that
        // line, so the raw buffer is searched here.
        assertTrue(output.toString().contains("external net.one97.paytm.PAY null package net.one97.paytm"));
        // RESULT_OK with a "response" extra is answered as success, with the response JSON carried
        // as an escaped string under data.
        shadowOf(activity).callOnActivityResult(56908, Activity.RESULT_OK, new Intent().putExtra("response", "{\"STATUS\":\"TXN_SUCCESS\"}"));
        assertEquals("reply com.obledex.pods/paytm makePayment success {\"data\":\"{\\\"STATUS\\\":\\\"TXN_SUCCESS\\\"}\",\"status\":\"success\"}\n",
                replies());

        makePayment(ORDER);
        // A cancelled result with no extras is answered as a failure with the message "Payment
        // failed!".
        shadowOf(activity).callOnActivityResult(56908, Activity.RESULT_CANCELED, new Intent());
        assertEquals(failed("Payment failed!"), replies());
    }

    @Test
    public void isPaytmInstalledWithAndWithoutThePaytmPackage() {
        console.execute("call com.obledex.pods/paytm isPaytmInstalled {}");
        PackageInfo paytm = new PackageInfo();
        paytm.packageName = TransactionManager.PAYTM_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(paytm);
        // No replies() call is made between the two calls, so the assertion below reads both reply
        // lines at once: false before the install, true after it.
        console.execute("call com.obledex.pods/paytm isPaytmInstalled {}");

        assertEquals("reply com.obledex.pods/paytm isPaytmInstalled success false\n"
                + "reply com.obledex.pods/paytm isPaytmInstalled success true\n", replies());
    }
}
