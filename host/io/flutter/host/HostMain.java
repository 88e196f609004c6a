// The start: runs the app inside Robolectric (Android's stand-in here), with the console playing the
// Dart side. Robolectric hosts code only through its JUnit runner, so AppHost is run as a JUnit class;
// the name of another such class as the argument runs that one instead (e.g. an example).
package io.flutter.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class HostMain {
    public static void main(String[] args) throws ClassNotFoundException {
        // With no argument AppHost runs; otherwise the argument must be a fully qualified class
        // name, and an unknown one ends main with ClassNotFoundException.
        Result result = JUnitCore.runClasses(args.length > 0 ? Class.forName(args[0]) : AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed, else 1; System.exit also ends any
        // threads still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
