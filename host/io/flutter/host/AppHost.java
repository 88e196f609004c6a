// The host of the start: Robolectric has created the Application (Application.onCreate has run);
// the console starts MainActivity and reads its lines from standard input until its end.
package io.flutter.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric's runner provides the Android environment the console drives, so the console's
 * commands run against a real app process without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Console console = new Console(System.out);
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each line goes to the console in arrival order; execute prints its own errors instead of
        // throwing, so one bad line never ends the loop before end of input.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            console.execute(line);
        }
        // Console.print already flushes each line; this last flush covers anything else written to
        // standard output.
        System.out.flush();
    }
}
