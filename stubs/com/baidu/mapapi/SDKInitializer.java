/*
 * Stand-in for the Baidu map SDK (no registry serves it): keeps the context that the geocoding
 * stand-in hands to Android's Geocoder.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }
}
