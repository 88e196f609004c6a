/*
 * Checks typed UPI addresses against a fixed pattern.
 */
package com.belbevel.android.payment.util;

import java.util.regex.Pattern;

/**
 * Checks on what the customer types.
 */
public class Validation {

    /** name@handle: 2 to 256 letters, digits, dots, dashes or underscores, then a letters-only handle. */
    private static final Pattern VPA = Pattern.compile("^[A-Za-z0-9._\\-]{2,256}@[A-Za-z]{2,64}$");

    /**
     * Null is rejected; for example ab@upi passes, a@upi fails (name too short) and ab@up1 fails
     * (digit in the handle).
     */
    public static boolean isValidVPA(String vpa) {
        return vpa != null && VPA.matcher(vpa).matches();
    }
}
