/*
 * Stand-in for the Baidu push SDK's PushManager, which no registry serves.
 * A push service can't be had here: startWork registers nothing.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
    }
}
