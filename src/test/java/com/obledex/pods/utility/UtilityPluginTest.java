/*
 * Calls encrypt on the com.obledex.pods/utility channel through a Console and checks the result by
 * decrypting it with javax.crypto AES/CBC/PKCS5Padding, using the same key and IV. A key of the
 * wrong length must give an empty string.
 */
package com.obledex.pods.utility;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import io.flutter.host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Console console = new Console(new PrintStream(output, true));

    private String encrypt(String key) throws Exception {
        // Clears whatever start() or an earlier call printed, so the buffer holds only this call's
        // reply line.
        output.reset();
        console.execute("call com.obledex.pods/utility encrypt {\"data\":\"hello\",\"key\":\"" + key + "\",\"iv\":\"abcdef9876543210\"}");
        String reply = output.toString().trim();
        // The reply reads "reply <channel> encrypt success <json>". indexOf finds " success ", and
        // +9 skips exactly those nine characters, so only the JSON string value is parsed.
        return (String) Console.fromJson(reply.substring(reply.indexOf(" success ") + 9));
    }

    @Test
    public void encryptIsAesCbcInBase64AndEmptyOnABadKey() throws Exception {
        console.start();
        String encrypted = encrypt("0123456789abcdef");
        // One padded block: 24 Base64 characters and the line break Base64.DEFAULT adds.
        assertEquals(25, encrypted.length());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
                new IvParameterSpec("abcdef9876543210".getBytes()));
        // Base64.DEFAULT decoding accepts the trailing line break that the encoder added.
        assertEquals("hello", new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))));

        // "short" is 5 bytes, which is not an AES key length (16, 24 or 32), so encryption is
        // expected to yield an empty string.
        assertEquals("", encrypt("short"));
    }
}
