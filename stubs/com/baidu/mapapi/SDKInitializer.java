/*
 * Stand-in for the Baidu map SDK (no registry serves it): keeps Android's Geocoder for the given
 * context, which the geocoding stand-in hands its lookups to.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {
    private static Geocoder geocoder;

    public static void initialize(Context applicationContext) {
        geocoder = new Geocoder(applicationContext);
    }

    public static Geocoder getGeocoder() {
        return geocoder;
    }
}
