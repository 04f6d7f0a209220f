/*
 * Holds one public static string, jsonMsg, with no logic of its own.
 */
package com.alvitia.sp.push;

public class PushUtil {
    public static String jsonMsg;
}
