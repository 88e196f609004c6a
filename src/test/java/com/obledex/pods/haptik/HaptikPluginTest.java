/*
 * Calls the Haptik pod's method channel through the console and reads the conversation back from
 * HaptikSDK.INSTANCE. That object is shared across the calls, so each assertion depends on the
 * ones before it. Logout must clear the webview cookies and the conversation while leaving the SDK
 * initialized.
 */
package com.obledex.pods.haptik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import ai.haptik.android.wrapper.sdk.HaptikSDK;

import io.flutter.host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class HaptikPluginTest {
    private static final String CHANNEL = "com.obledex.pods/haptik/method";
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));

    @Test
    public void conversationsLogoutAndAnUnknownMethod() {
        console.start();
        console.execute("call " + CHANNEL + " loadGuestConversation");
        assertEquals("guest", HaptikSDK.INSTANCE.getConversation());
        // The conversation is recorded as signup_type and auth_id joined by a colon; auth_code
        // does not appear in it.
        console.execute("call " + CHANNEL + " loadConversation {\"auth_code\":\"c1\",\"auth_id\":\"id1\",\"signup_type\":\"third_party\"}");
        assertEquals("third_party:id1", HaptikSDK.INSTANCE.getConversation());

        // A cookie set beforehand shows that _logout clears CookieManager.
        CookieManager.getInstance().setCookie("https://chat.example", "session=1");
        console.execute("call " + CHANNEL + " _logout");
        assertNull(CookieManager.getInstance().getCookie("https://chat.example"));
        assertNull(HaptikSDK.INSTANCE.getConversation());
        // Set up again for the next user, with the activity the pod was given.
        assertTrue(HaptikSDK.INSTANCE.isInitialized());

        console.execute("call " + CHANNEL + " nope");
        // Splitting on the success-with-null pattern gives one piece more than there are matches.
        // A result of 3 therefore means the three known calls each replied success with null,
        // while the unknown method gets HAPTIK_0000.
        assertEquals(3, output.toString().split("reply " + CHANNEL + " \\w+ success null").length - 1);
        assertTrue(output.toString().contains("reply " + CHANNEL + " nope error HAPTIK_0000 \"Implementation not found!\" null"));
    }
}
