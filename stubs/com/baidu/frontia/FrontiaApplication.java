/*
 * Stand-in for the Baidu Frontia SDK's application set-up, which no registry serves.
 * It keeps nothing: the push stand-in registers nothing.
 */
package com.baidu.frontia;

import android.content.Context;

public class FrontiaApplication {
    public static void initFrontiaApplication(Context context) {
    }
}
