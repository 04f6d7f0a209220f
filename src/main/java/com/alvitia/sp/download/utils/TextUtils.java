/*
 * Reports true for a null string or one with no characters.
 */
package com.alvitia.sp.download.utils;

public class TextUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.equals("");
    }
}
