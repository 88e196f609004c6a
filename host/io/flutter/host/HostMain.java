// The start: runs the app inside Robolectric (Android's stand-in here), with the console playing the
// Dart side. Robolectric hosts code only through its JUnit runner, so AppHost is run as a JUnit class.
package io.flutter.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class HostMain {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
