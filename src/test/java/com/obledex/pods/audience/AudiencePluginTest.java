/*
 * Exercises the audience pod's websocket client against the console's own server. "server" lines
 * push JSON to connected clients, "listen" subscribes to the event channel, and every event
 * forwarded to Dart is printed as an "event" line. Events arrive after execute returns, so
 * awaitLine keeps the console running while it polls the shared output buffer. The single test
 * relies on its order: a delete before any connection, then setUrl and initializeConnection, then
 * pushes, a delete, and finally closeConnection.
 */
package com.obledex.pods.audience;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AudiencePluginTest {
    private static final String CHANNEL = "com.obledex.pods/audience";
    private static final String EVENTS = "com.obledex.pods/audience/events";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));

    /** Runs the console until a line containing text is printed; fails after 10 s. */
    private void awaitLine(String text) throws InterruptedException {
        // 200 rounds of 0.05 s give the 10-second limit; the assert then prints the whole output
        // on failure.
        for (int i = 0; i < 200 && !output.toString().contains(text); i++) {
            console.waitFor(0.05);
        }
        assertTrue("no line with " + text + " in:\n" + output, output.toString().contains(text));
    }

    /** Once in the run (AudienceSdk is one object): before a connection, then connected, closed. */
    @Test
    public void connectsReceivesTheFourActionsDeletesAndCloses() throws Exception {
        console.start();
        console.execute("listen " + EVENTS);
        // Before setUrl and initializeConnection there is no connection, so the delete is answered
        // with false.
        console.execute("call " + CHANNEL + " requestInAppDelete {\"trackingID\":\"t0\",\"regenerate\":false}");
        assertTrue(output.toString().contains("reply " + CHANNEL + " requestInAppDelete success false"));

        // The console prints its audience server's address, and the test hands that address to the
        // pod through setUrl.
        Matcher address = Pattern.compile("audience server (ws://\\S+)").matcher(output.toString());
        assertTrue(address.find());
        console.execute("server {\"action\":\"sm-inapp\",\"data\":{\"trackingid\":\"t1\"}}");
        console.execute("call " + CHANNEL + " setUrl {\"url\":\"" + address.group(1) + "\"}");
        console.execute("call " + CHANNEL + " initializeConnection {\"orgID\":\"o1\",\"userID\":\"u1\",\"token\":\"k1\"}");
        // The in-app pushed before the connection is in the list sent on connect.
        awaitLine("event " + EVENTS + " \"{\\\"action\\\":\\\"sm-inapp-list\\\",\\\"data\\\":[{\\\"trackingid\\\":\\\"t1\\\"}]}\"");

        // An unknown action, a message without an action and non-JSON text give no event. Of these
        // five pushes, only t2's in-app and the mission status reach Dart.
        console.execute("server {\"action\":\"sm-unknown\",\"data\":1}");
        console.execute("server {\"data\":2}");
        console.execute("server not json");
        console.execute("server {\"action\":\"sm-inapp\",\"data\":{\"trackingid\":\"t2\"}}");
        console.execute("server {\"action\":\"sm-mission-status\",\"data\":3}");
        awaitLine("sm-mission-status");
        // With the connection up the delete is answered with true, and an sm-inapp-delete event
        // carrying t1 follows.
        console.execute("call " + CHANNEL + " requestInAppDelete {\"trackingID\":\"t1\",\"regenerate\":true}");
        assertTrue(output.toString().contains("reply " + CHANNEL + " requestInAppDelete success true"));
        awaitLine("sm-inapp-delete");

        // Removes every line not starting with "event ". That leaves the connect-time list, t2's
        // in-app, the mission status and the delete: four lines.
        String events = output.toString().replaceAll("(?m)^(?!event ).*\\n", "");
        assertEquals(4, events.split("\n").length);
        assertTrue(events.contains("t2"));
        assertTrue(events.contains("{\\\"action\\\":\\\"sm-inapp-delete\\\",\\\"data\\\":{\\\"trackingid\\\":\\\"t1\\\"}}"));

        console.execute("call " + CHANNEL + " closeConnection");
        // The close may take effect after the call returns, so the test keeps pushing until the
        // server reports no clients, trying up to 100 times 0.1 s apart.
        for (int i = 0; i < 100 && !output.toString().contains("server pushed to 0 clients"); i++) {
            console.execute("server {\"action\":\"sm-inapp\",\"data\":{\"trackingid\":\"t3\"}}");
            console.waitFor(0.1);
        }
        assertTrue(output.toString().contains("server pushed to 0 clients"));
    }
}
