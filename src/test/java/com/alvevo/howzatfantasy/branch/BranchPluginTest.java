/*
 * Checks the link plugin over its event and data channels through the Console host: link data from
 * opened URLs, session errors, install links, session and installation data, identity, events and
 * logout. run executes one command and returns only the text that command printed, so exact
 * replies can be compared.
 */
package com.alvevo.howzatfantasy.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alvevo.howzatfantasy.MainActivity;

import io.flutter.host.Console;
import io.flutter.plugin.common.EventChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BranchPluginTest {
    /**
     * Method channel that answers the underscore-prefixed data calls.
     */
    private static final String DATA = "com.obledex.pods/branch/data";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));

    private String run(String line) {
        // Clearing first keeps earlier output out of this command's result.
        output.reset();
        console.execute(line);
        return output.toString().trim();
    }

    @Test
    public void linkDataIsHeldUntilAListenerComesThenSentAsEachSessionStarts() {
        console.start();
        // Opened before anyone listens, so its data must be held and sent once the listener
        // appears.
        run("open https://app.example/r?campaign=c1");
        assertTrue(run("listen com.obledex.pods/branch/event").contains(
                "\"campaign\":\"c1\",\"~referring_link\":\"https://app.example/r?campaign=c1\""));
        // With a listener present, each newly opened link is sent right away as its session
        // starts.
        assertTrue(run("open https://app.example/s").contains("\"~referring_link\":\"https://app.example/s\""));
        // An unreadable link is reported as error -113 on the event channel, right after the open
        // is printed.
        assertEquals("opened mailto:x\nevent com.obledex.pods/branch/event error -113 "
                + "\"Trouble initializing Branch. The link mailto:x can't be read.\" null", run("open mailto:x"));
    }

    @Test
    public void aSessionErrorIsHeldUntilAListenerComes() {
        // The activity is launched straight from the unreadable link before any listener exists;
        // the error must still arrive once the listener is attached and the looper runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:x"))).setup().get();
        List<String> errors = new ArrayList<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().listen(
                "com.obledex.pods/branch/event", null, new EventChannel.EventSink() {
                    @Override
                    public void success(Object event) {}

                    @Override
                    public void error(String code, String message, Object details) {
                        errors.add(code);
                    }

                    @Override
                    public void endOfStream() {}
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("-113"), errors);
    }

    @Test
    public void installLinksAndSessionAndInstallationData() {
        console.start();
        // Before any link is opened, _getInstallLink fails with BRANCH_0001 while
        // _getInstallLinkV2 succeeds with an empty string.
        assertTrue(run("call " + DATA + " _getInstallLink").contains("error BRANCH_0001"));
        assertEquals("reply " + DATA + " _getInstallLinkV2 success \"\"", run("call " + DATA + " _getInstallLinkV2"));
        // After a link is opened, both install-link calls return it, and the session data carries
        // its query parameter.
        run("open https://app.example/i?ref=r1");
        assertEquals("reply " + DATA + " _getInstallLink success \"https://app.example/i?ref=r1\"",
                run("call " + DATA + " _getInstallLink"));
        assertEquals("reply " + DATA + " _getInstallLinkV2 success \"https://app.example/i?ref=r1\"",
                run("call " + DATA + " _getInstallLinkV2"));
        assertTrue(run("call " + DATA + " _getSessionData").contains("\"ref\":\"r1\""));
        // Installation data stays at its defaults: no link was clicked and this is the first
        // session.
        assertEquals("reply " + DATA + " _getInstallationData success {\"+clicked_branch_link\":false,\"+is_first_session\":true}",
                run("call " + DATA + " _getInstallationData"));
    }

    @Test
    public void identityEventsLogoutAndUnknownMethods() {
        console.start();
        run("call " + DATA + " _setUserIdentity \"user-7\"");
        assertEquals("user-7", io.branch.referral.Branch.getInstance().getIdentity());
        // The empty description and the null branchData value are dropped, and the number 5 is
        // sent as the string 5.
        run("call " + DATA + " _addEvent {\"eventName\":\"deposit\",\"eventDescription\":\"\",\"transactionId\":\"t9\","
                + "\"branchData\":{\"amount\":5,\"none\":null}}");
        assertEquals("{\"name\":\"deposit\",\"transaction_id\":\"t9\",\"custom_data\":{\"amount\":\"5\"}}\n",
                io.branch.referral.Branch.getInstance().getEvents());
        run("call " + DATA + " _logout");
        assertNull(io.branch.referral.Branch.getInstance().getIdentity());
        // An unknown method gets the BRANCH_0000 error reply, not a not-implemented answer.
        assertEquals("reply " + DATA + " _nope error BRANCH_0000 \"Implementation not found!\" null", run("call " + DATA + " _nope"));
    }
}
