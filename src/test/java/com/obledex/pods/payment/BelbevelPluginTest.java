package com.obledex.pods.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belbevel.gateway.GatewayStandIn;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.host.Console;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The belbevel pod's makePayment and getUPIPaymentModes, from the Dart side through the checkout. */
@RunWith(RobolectricTestRunner.class)
public class BelbevelPluginTest {
    static final String CHANNEL = "com.obledex.pods/belbevel";
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Console console = new Console(new PrintStream(output, true));
    GatewayStandIn gateway;

    /** Joins the pod to the engine the way PodsPlugin does (init, then onAttach). */
    static class Pod implements FlutterPlugin, ActivityAware {
        final BelbevelPlugin pod = new BelbevelPlugin();

        public void onAttachedToEngine(FlutterPluginBinding binding) {
            pod.init(binding.getBinaryMessenger(), binding.getApplicationContext());
        }

        public void onDetachedFromEngine(FlutterPluginBinding binding) {
            pod.dispose();
        }

        public void onAttachedToActivity(ActivityPluginBinding binding) {
            pod.onAttach(binding);
        }

        public void onDetachedFromActivityForConfigChanges() {
        }

        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        }

        public void onDetachedFromActivity() {
        }
    }

    @Before
    public void setUp() {
        console.start();
        gateway = console.gateway();
        console.mainActivity().getFlutterEngine().getPlugins().add(new Pod());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    String out() {
        return output.toString();
    }

    void run(String line) {
        console.execute(line);
    }

    /** Lets the app's background work and posted tasks run until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            console.settle();
        }
        assertTrue(out(), condition.getAsBoolean());
    }

    void awaitOutput(String text) throws InterruptedException {
        await(() -> out().contains(text));
    }

    /** Moves the clock on so the checkout's timers fire. */
    void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        console.settle();
    }

    static String pay(String order, String method, String options) {
        return "call " + CHANNEL + " makePayment {\"merchantIdentifier\":\"L100\",\"orderId\":\"" + order
                + "\",\"amount\":\"10.00\",\"date\":\"15-12-2026\",\"userId\":\"U1\",\"email\":\"u@example.org\",\"phone\":\"9999999999\","
                + "\"publicKey\":\"pk\"" + (method == null ? "" : ",\"method\":\"" + method + "\"")
                + (options == null ? "" : ",\"paymentOptionsData\":" + options) + "}";
    }

    long requests(String path) {
        return gateway.requests().stream().filter(r -> r.equals("POST " + path)).count();
    }

    /** Waits for the n-th request to the gateway's transaction service and its answer. */
    void awaitTransactions(long n) throws InterruptedException {
        await(() -> requests("/PaymentGateway/transaction") >= n);
        Thread.sleep(100);
        console.settle();
    }

    static final String REPLY = "reply " + CHANNEL + " makePayment ";

    @Test
    public void netbankingPaidAtTheBankReachesDart() throws Exception {
        run(pay("O1", "netbanking", null));
        awaitOutput("started PaymentModesActivity");
        await(() -> { run("screen"); return out().contains("\"Axis Bank\""); });
        run("tap ICICI Bank");
        awaitOutput("started WebViewActivity");
        assertTrue(gateway.markPaid("O1"));
        run("page");
        awaitOutput(REPLY + "success");
        assertTrue(out(), out().contains("\\\"statusCode\\\":\\\"0300\\\"") && out().contains("\\\"orderId\\\":\\\"O1\\\""));
    }

    @Test
    public void upiIntentOpensTheChosenAppAndPollsUntilPaid() throws Exception {
        run("install com.example.upi Example UPI");
        run(pay("O2", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"com.example.upi\",\"upiTimeout\":\"300\"}"));
        awaitOutput("external android.intent.action.VIEW upi://pay?pn=Merchant L100&pa=l100@gateway&mc=5411&tr=TPS");
        assertTrue(out(), out().contains("&am=10.00&cu=INR package com.example.upi"));
        gateway.markPaid("O2");
        run("result -1 {\"Status\":\"SUCCESS\",\"txnId\":\"T1\"}");
        awaitOutput(REPLY + "success");
        assertTrue(out(), out().contains("0300"));
    }
}
