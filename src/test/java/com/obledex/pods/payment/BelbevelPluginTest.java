/*
 * Runs the belbevel checkout from a makePayment call, through its screens, to the reply. The
 * console plays the user (install, tap, type, back, result, page) and serves the gateway, whose
 * request log, paid and failed marks and per-order records the tests read. setUp starts a console
 * and takes its gateway, and tearDown stops it. The checkout works in the background and on
 * timers, so nothing is asserted straight away: await polls a condition while sleeping and
 * settling, advance moves the main-looper clock to release status polls, and awaitReply finds the
 * makePayment reply and checks its fields.
 */
package com.obledex.pods.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.belbevel.gateway.GatewayStandIn;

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

/** The belbevel pod (registered by the app through PodsPlugin): makePayment and getUPIPaymentModes from the Dart side through the checkout. */
@RunWith(RobolectricTestRunner.class)
public class BelbevelPluginTest {
    static final String CHANNEL = "com.obledex.pods/belbevel";
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Console console = new Console(new PrintStream(output, true));
    /**
     * Taken from the console in setUp; its requests() list holds "METHOD path" strings.
     */
    GatewayStandIn gateway;

    @Before
    public void setUp() {
        console.start();
        gateway = console.gateway();
    }

    @After
    public void tearDown() {
        // Some tests also stop the gateway mid-run to leave requests unanswered.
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
        // Up to 400 rounds of 25 ms, about 10 seconds; on failure the assert message is the whole
        // output.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            console.settle();
        }
        assertTrue(out(), condition.getAsBoolean());
    }

    void awaitOutput(String text) throws InterruptedException {
        await(() -> out().contains(text));
    }

    /** Prints the screen until it shows the text. */
    void awaitScreen(String text) throws InterruptedException {
        // Each round prints a fresh screen dump, but the check runs over all output, so a match
        // may come from an earlier dump.
        await(() -> { run("screen"); return out().contains(text); });
    }

    /** Moves the clock on so the checkout's timers fire. */
    void advance(int seconds) {
        // Tasks posted with a delay on the paused main looper only run once its clock reaches
        // them; settle then lets the results through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        console.settle();
    }

    /**
     * Builds the makePayment call line. A null method or options leaves that key out, so pay("O9",
     * "card", null) sends no paymentOptionsData.
     */
    static String pay(String order, String method, String options) {
        return "call " + CHANNEL + " makePayment {\"merchantIdentifier\":\"L100\",\"orderId\":\"" + order
                + "\",\"amount\":\"10.00\",\"date\":\"15-12-2026\",\"userId\":\"U1\",\"email\":\"u@example.org\",\"phone\":\"9999999999\","
                + "\"publicKey\":\"pk\"" + (method == null ? "" : ",\"method\":\"" + method + "\"")
                + (options == null ? "" : ",\"paymentOptionsData\":" + options) + "}";
    }

    long requests(String path) {
        // Counts exact matches, so only POSTs to precisely that path, such as "POST
        // /PaymentGateway/transaction", are counted.
        return gateway.requests().stream().filter(r -> r.equals("POST " + path)).count();
    }

    /** Waits for the n-th request to the gateway's transaction service and its answer. */
    void awaitTransactions(long n) throws InterruptedException {
        // Once the count is reached, the short sleep and settle let the gateway's answer to that
        // request be handled before the test goes on.
        await(() -> requests("/PaymentGateway/transaction") >= n);
        Thread.sleep(100);
        console.settle();
    }

    static final String REPLY = "reply " + CHANNEL + " makePayment ";

    /** Waits for makePayment's reply and checks it has these "key":"value" pairs. */
    void awaitReply(String... pairs) throws InterruptedException {
        awaitOutput(REPLY);
        // Only the first reply line is checked. Values must match exactly in quotes, so the pair
        // "errorCode", "" requires "errorCode":"" in the reply.
        String reply = out().substring(out().indexOf(REPLY));
        reply = reply.substring(0, reply.indexOf('\n'));
        // pairs alternates key and value, so it must have an even length.
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(reply, reply.contains("\"" + pairs[i] + "\":\"" + pairs[i + 1] + "\""));
        }
    }

    @Test
    public void netbankingPaidAtTheBankReachesDart() throws Exception {
        run(pay("O1", "netbanking", null));
        awaitOutput("started PaymentModesActivity");
        awaitScreen("\"Axis Bank\"");
        run("tap ICICI Bank");
        awaitOutput("started WebViewActivity");
        // markPaid must find order O1 at the gateway, which shows the bank tap reached it before
        // the bank page continues.
        assertTrue(gateway.markPaid("O1"));
        run("page");
        awaitOutput(REPLY + "success");
        // The reply's data is a JSON string inside the JSON reply, hence the escaped quotes.
        assertTrue(out(), out().contains("\\\"statusCode\\\":\\\"0300\\\"") && out().contains("\\\"orderId\\\":\\\"O1\\\""));
    }

    @Test
    public void upiIntentOpensTheChosenAppAndPollsUntilPaid() throws Exception {
        // install registers an app under this package and label, so the checkout can send an
        // intent to it.
        run("install com.example.upi Example UPI");
        run(pay("O2", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"com.example.upi\",\"upiTimeout\":\"300\"}"));
        awaitOutput("external android.intent.action.VIEW upi://pay?pn=Merchant L100&pa=l100@gateway&mc=5411&tr=TPS");
        assertTrue(out(), out().contains("&am=10.00&cu=INR package com.example.upi"));
        gateway.markPaid("O2");
        // The order is marked paid before the app's result comes back, so the reply is success.
        run("result -1 {\"Status\":\"SUCCESS\",\"txnId\":\"T1\"}");
        awaitReply("status", "success");
    }

    @Test
    public void upiIntentStillPendingAtTheLimitIsReportedPending() throws Exception {
        run("install com.example.upi Example UPI");
        // A timeout of 20 s allows two status polls after the first.
        run(pay("O3", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"com.example.upi\",\"upiTimeout\":\"20\"}"));
        awaitOutput("external android.intent.action.VIEW upi://pay");
        run("result -1 {\"Status\":\"PENDING\"}");
        // Request 1 starts the transaction and request 2 is the poll after the PENDING result.
        // Requests 3 and 4 come 10 s apart, and after the fourth the pending reply is sent.
        awaitTransactions(2);
        advance(10);
        awaitTransactions(3);
        assertFalse(out(), out().contains(REPLY));
        advance(10);
        awaitReply("status", "failed", "errorCode", "", "errorMessage", "Payment is Pending");
        assertEquals(4, requests("/PaymentGateway/transaction"));
    }

    @Test
    public void upiAppCancelledAbortsTheTransaction() throws Exception {
        run("install com.example.upi Example UPI");
        run(pay("O4", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"com.example.upi\",\"upiTimeout\":\"300\"}"));
        awaitOutput("external android.intent.action.VIEW upi://pay");
        // Result 0 from the app aborts the transaction at the gateway, and the reply carries 0392.
        run("result 0");
        awaitReply("status", "failed", "errorCode", "0392");
        assertEquals(GatewayStandIn.State.ABORTED, gateway.latest("O4").state);
    }

    @Test
    public void upiCollectValidatesTheVpaAndPollsUntilPaid() throws Exception {
        // upi_collect validates the VPA once and then posts a transaction without opening an app.
        // Its first status poll is only released by moving the clock 30 s.
        run(pay("O5", "upi", "{\"upiPaymetType\":\"upi_collect\",\"vpaId\":\"someone@okaxis\"}"));
        awaitTransactions(1);
        assertEquals(1, requests("/api/CommonAPI/VPAValidation"));
        gateway.markPaid("O5");
        advance(30);
        awaitReply("status", "success");
    }

    @Test
    public void upiCollectWithAVpaTheGatewayRefusesFails() throws Exception {
        run(pay("O6", "upi", "{\"upiPaymetType\":\"upi_collect\",\"vpaId\":\"someone\"}"));
        // A VPA the gateway refuses ends the payment before any transaction is posted, and the
        // error message is a single space.
        awaitReply("status", "failed", "errorCode", "", "errorMessage", " ");
        assertEquals(1, requests("/api/CommonAPI/VPAValidation"));
        assertEquals(0, requests("/PaymentGateway/transaction"));
        // The checkout's loader is still up, but its activity is gone.
        run("screen");
        assertFalse(out(), out().contains("\ndialog\n"));
    }

    @Test
    public void upiIntentWithABankCodeTheGatewayRefusesFails() throws Exception {
        // An unknown upiIntentCode still sends one transaction request, but nothing is recorded
        // for O7 at the gateway and the reply is the generic failure.
        run(pay("O7", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"x\",\"upiIntentCode\":999}"));
        awaitReply("status", "failed", "errorCode", "", "errorMessage", " ");
        assertEquals(1, requests("/PaymentGateway/transaction"));
        assertEquals(null, gateway.latest("O7"));
    }

    @Test
    public void cardWithValidDetailsGoesToTheBankAndUnpaidFails() throws Exception {
        // Valid details lead to the bank page. Since the order is never marked paid, continuing
        // the page ends in 0399.
        run(pay("O8", "card", "{\"cardNumber\":\"4111111111111111\",\"expiryMonth\":\"12\",\"expiryYear\":\"2099\",\"cvv\":\"123\",\"nameOnCard\":\"A B\"}"));
        awaitOutput("started WebViewActivity");
        run("page");
        awaitReply("status", "failed", "errorCode", "0399");
    }

    @Test
    public void cardWithoutDetailsEndsWithTheCardError() throws Exception {
        run(pay("O9", "card", null));
        // Missing details, and then a card number differing only in its last digit, both end with
        // the card error without any transaction being posted.
        awaitReply("status", "failed", "errorCode", "", "errorMessage", "Enter valid card details");
        run(pay("O10", "card", "{\"cardNumber\":\"4111111111111112\",\"expiryMonth\":\"12\",\"expiryYear\":\"2099\",\"cvv\":\"123\",\"nameOnCard\":\"A B\"}"));
        // A split count of 3 means the message was printed twice, once per payment; awaitReply
        // only ever sees the first reply.
        await(() -> out().split("Enter valid card details").length == 3);
        assertEquals(0, requests("/PaymentGateway/transaction"));
    }

    @Test
    public void walletLeftAtTheBankPageIsCancelled() throws Exception {
        run(pay("O11", "wallet", null));
        awaitScreen("\"Mobikwik\"");
        run("tap Paytm Wallet");
        awaitOutput("started WebViewActivity");
        // Going back from the wallet's bank page cancels the payment.
        run("back");
        awaitReply("status", "failed", "errorCode", "", "errorMessage", "Payment canceled by user");
    }

    @Test
    public void backOnTheCheckoutAsksAndCancels() throws Exception {
        // Without a method the checkout lists all modes. Back asks for confirmation, and OK
        // cancels.
        run(pay("O12", null, null));
        awaitScreen("\"Wallets\"");
        run("back");
        run("tap OK");
        awaitReply("status", "failed", "errorCode", "", "errorMessage", "Payment canceled by user");
    }

    @Test
    public void allModesNeftPaysThroughTheBankPage() throws Exception {
        run(pay("O13", null, null));
        awaitScreen("\"Net Banking\"");
        run("tap Net Banking");
        run("tap NEFT/RTGS");
        // Pay is refused with a toast until the terms box is ticked, and no transaction is posted
        // meanwhile.
        run("tap belbevel_upi_pay_btn");
        awaitOutput("toast Kindly accept the Terms and Conditions to proceed.");
        assertEquals(0, requests("/PaymentGateway/transaction"));
        run("tap belbevel_chk_accept_terms");
        run("tap belbevel_upi_pay_btn");
        awaitOutput("started WebViewActivity");
        assertEquals("9950", gateway.latest("O13").bankCode);
        gateway.markPaid("O13");
        run("page");
        awaitReply("status", "success");
    }

    @Test
    public void neftWithoutAnNeftBankSendsNothing() throws Exception {
        // Gives merchant L100 a NEFTRTGS list with only a bank named "RTGS only", so paying sends
        // nothing. The sleep and settle give a stray request time to show up before the count.
        gateway.putPmi("L100", "{\"merchantName\":\"M\",\"merchantCategoryCode\":\"0\",\"banks\":{\"NEFTRTGS\":"
                + "{\"topBanks\":[{\"bankCode\":\"1\",\"bankName\":\"RTGS only\"}],\"otherBanks\":[]}}}");
        run(pay("O14", "netbanking", null));
        awaitScreen("\"NEFT/RTGS\"");
        run("tap NEFT/RTGS");
        run("tap belbevel_chk_accept_terms");
        run("tap belbevel_upi_pay_btn");
        Thread.sleep(300);
        console.settle();
        assertEquals(0, requests("/PaymentGateway/transaction"));
    }

    /**
     * Opens the all-modes checkout and enters its UPI section, where the callers' taps then act.
     */
    void openUpiChooser(String order) throws Exception {
        run(pay(order, null, null));
        awaitScreen("\"UPI\"");
        run("tap UPI");
    }

    @Test
    public void amazonPayJoinsTheAppsWithTheGatewaysIconOnceStorageIsAllowed() throws Exception {
        run("install in.amazon.mShop.android.shopping Amazon Pay UPI");
        openUpiChooser("O21");
        awaitOutput("external android.content.pm.action.REQUEST_PERMISSIONS");
        // Grants the storage request with code 2 on the foreground activity, since the console
        // prints the permission request as an external intent. After that, the apps list shows the
        // installed app and the gateway's icon is fetched.
        console.foreground().onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        run("tap belbevel_btn_apps");
        awaitScreen("TextView \"Amazon Pay UPI\"");
        assertTrue(gateway.requests().contains("GET /cdn/icons/amazonpay.png"));
    }

    @Test
    public void upiHandlerVpaIsCheckedThenCollectedAndDeclined() throws Exception {
        openUpiChooser("O15");
        run("tap PhonePe UPI");
        run("tap belbevel_upi_pay_btn");
        awaitOutput("toast Kindly enter your registered VPA to proceed.");
        run("type belbevel_edt_VPA x");
        run("tap belbevel_upi_pay_btn");
        // Pay with no VPA and then with "x" gives the same toast twice, hence three pieces.
        // "someone" then passes, and the collect is posted with bankCode 3092.
        await(() -> out().split("toast Kindly enter your registered VPA to proceed.").length == 3);
        run("type belbevel_edt_VPA someone");
        run("tap belbevel_upi_pay_btn");
        awaitTransactions(1);
        assertEquals("3092", gateway.latest("O15").bankCode);
        // A failed mark plus 30 s gives the generic failed reply.
        gateway.markFailed("O15");
        advance(30);
        awaitReply("status", "failed", "errorCode", "", "errorMessage", " ");
    }

    @Test
    public void handlerWithSeveralPspsCollectsFromTheChosenOne() throws Exception {
        openUpiChooser("O22");
        run("tap BHIM");
        run("type belbevel_edt_VPA someone");
        run("type belbevel_spn_PSP @nope");
        // A PSP missing from the spinner makes the console print an IllegalArgumentException line
        // instead of failing the test. A valid one then leads to bankCode 3093.
        assertTrue(out(), out().contains("error java.lang.IllegalArgumentException: no entry @nope in belbevel_spn_PSP"));
        run("type belbevel_spn_PSP @upi");
        run("tap Pay");
        awaitTransactions(1);
        assertEquals("3093", gateway.latest("O22").bankCode);
    }

    @Test
    public void upiVpaCheckWithoutAnAnswerKeepsTheHandlerOnScreen() throws Exception {
        openUpiChooser("O24");
        run("tap BHIM");
        run("type belbevel_edt_VPA someone");
        run("type belbevel_spn_PSP @upi");
        // With the gateway stopped, the VPA check gets no answer: the toast appears and the
        // handler stays on screen with the typed VPA.
        gateway.stop();
        run("tap Pay");
        awaitOutput("toast Kindly enter your registered VPA to proceed.");
        awaitScreen("AppCompatEditText \"someone\"");
    }

    @Test
    public void upiWithoutARequestedModeOffersTheUpiAppsForTheMerchantsIntentBank() throws Exception {
        run("install com.example.upi Example UPI");
        run(pay("O25", "upi", "{\"upiPaymetType\":\"upi\"}"));
        awaitScreen("\"UPI\"");
        run("tap UPI");
        // Type "upi" with no package shows the checkout, and tapping UPI opens the intent with no
        // package set.
        awaitOutput("external android.intent.action.VIEW upi://pay?pn=Merchant L100&pa=l100@gateway");
        assertTrue(out(), out().contains("&am=10.00&cu=INR package null"));
        gateway.markPaid("O25");
        run("result -1 {\"Status\":\"SUCCESS\"}");
        awaitReply("status", "success");
    }

    @Test
    public void googlePayHandlerPaysInTheGooglePayApp() throws Exception {
        run("install com.google.android.apps.nbu.paisa.user Google Pay");
        openUpiChooser("O16");
        // Switches to the handler list and picks the installed app, so the intent goes to that
        // app's package.
        run("tap belbevel_btn_VPA");
        run("tap Google Pay");
        run("tap belbevel_upi_pay_btn");
        awaitOutput("package com.google.android.apps.nbu.paisa.user");
        gateway.markPaid("O16");
        run("result -1");
        awaitReply("status", "success");
    }

    @Test
    public void phonePeTransactionIsVerifiedThenPolled() throws Exception {
        run("install com.phonepe.app PhonePe");
        openUpiChooser("O17");
        run("tap PhonePe");
        awaitTransactions(1);
        // The transaction is posted with bankCode 15610, and the debit intent goes to the app's
        // package. After the app's result, one verify request is sent and polling follows.
        assertEquals("15610", gateway.latest("O17").bankCode);
        awaitOutput("/PaymentGateway/phonepe/debit package com.phonepe.app");
        run("result -1");
        await(() -> requests("/PaymentGateway/phonepe/verify") == 1);
        awaitTransactions(2);
        gateway.markPaid("O17");
        advance(10);
        awaitReply("status", "success");
    }

    @Test
    public void upiPaymentModesListTheInstalledApps() throws Exception {
        run("install com.example.upi Example UPI");
        // Lists the installed apps with package, bankCode, name and icon data. A call without
        // merchantIdentifier gives TECHPROCESS_ERROR, and an unknown method gives notImplemented.
        run("call " + CHANNEL + " getUPIPaymentModes {\"merchantIdentifier\":\"L100\"}");
        assertTrue(out(), out().contains("reply " + CHANNEL + " getUPIPaymentModes success [{"));
        assertTrue(out(), out().contains("\"packagename\":\"com.example.upi\"") && out().contains("\"bankCode\":\"13820\"")
                && out().contains("\"name\":\"Example UPI\"") && out().contains("\"icondata\":\"iVBOR"));
        run("call " + CHANNEL + " getUPIPaymentModes {}");
        assertTrue(out(), out().contains("getUPIPaymentModes error TECHPROCESS_ERROR \"Failed to get payment details\""));
        run("call " + CHANNEL + " refund {}");
        assertTrue(out(), out().contains("reply " + CHANNEL + " refund notImplemented"));
    }

    @Test
    public void leavingWhileTheUpiAppWaitsAsksThenReportsPending() throws Exception {
        run("install com.example.upi Example UPI");
        run(pay("O18", "upi", "{\"upiPaymetType\":\"upi_intent\",\"packageName\":\"com.example.upi\",\"upiTimeout\":\"300\"}"));
        awaitOutput("external android.intent.action.VIEW upi://pay");
        run("result -1 {\"Status\":\"PENDING\"}");
        awaitTransactions(2);
        // The UPI app reports the payment still open (-4) while the status loader is up.
        FragmentActivity checkout = (FragmentActivity) console.foreground();
        // The fragment tagged UPI gets the result directly with request code 1. Back then brings
        // up the custom dialog, whose OK ends the payment with the pending reply.
        checkout.getSupportFragmentManager().findFragmentByTag("UPI").onActivityResult(1, -4, null);
        run("back");
        run("screen");
        assertTrue(out(), out().contains("view belbevel_custom_dialog_text"));
        run("tap belbevel_custom_dialog_ButtonOK");
        awaitReply("status", "failed", "errorCode", "", "errorMessage", "Payment is Pending");
        // The status poll that was due is not sent once the checkout is gone.
        advance(10);
        Thread.sleep(300);
        console.settle();
        // The count stays at the two requests sent before leaving.
        assertEquals(2, requests("/PaymentGateway/transaction"));
    }

    @Test
    public void upiCollectUnpaidAtTheLimitIsAborted() throws Exception {
        run(pay("O19", "upi", "{\"upiPaymetType\":\"upi_collect\",\"vpaId\":\"someone@okaxis\"}"));
        awaitTransactions(1);
        advance(30);
        for (int poll = 2; poll <= 28; poll++) {
            awaitTransactions(poll);
            advance(10);
        }
        awaitReply("status", "failed", "errorCode", "0392");
        // The TWU, 28 status polls, then the abort.
        assertEquals(30, requests("/PaymentGateway/transaction"));
    }

    @Test
    public void gatewayUnreachableShowsTheErrorDialog() throws Exception {
        // With the gateway stopped before the call, the wallet checkout shows an error dialog, and
        // OK gives the generic failure.
        gateway.stop();
        run(pay("O20", "wallet", null));
        awaitScreen("dialog");
        run("tap OK");
        awaitReply("status", "failed", "errorCode", "", "errorMessage", " ");
    }

    @Test
    public void neftRequestWithoutAnswerShowsTheErrorDialog() throws Exception {
        run(pay("O21", "netbanking", null));
        awaitScreen("\"NEFT/RTGS\"");
        run("tap NEFT/RTGS");
        // Stopped only after the NEFT section is shown, so the pay request is the one left
        // unanswered.
        gateway.stop();
        run("tap belbevel_chk_accept_terms");
        run("tap belbevel_upi_pay_btn");
        awaitScreen("dialog");
        run("tap OK");
        awaitReply("status", "failed", "errorCode", "", "errorMessage", " ");
    }
}
