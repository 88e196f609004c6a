/*
 * Null-safe emptiness check for strings, returning a boxed Boolean.
 */
package com.jg.localnotifcation.jg_local_notification.util;

public class StringUtils {
    public static Boolean isNullOrEmpty(String string){
        return string == null || string.isEmpty();
    }
}
