/*
 * Reads and writes the system screen-brightness mode and level through Settings.System. The
 * getters return a default when the read throws, and the mode setter prints and swallows errors,
 * while setScreenBrightness lets any exception reach its caller.
 */
package com.alvitia.sp.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public class BrightnessUtils {
    public static int getScreenMode(Activity activity){
        // Returned as-is when the setting cannot be read.
        int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        try {
            screenMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        }catch (Exception e){

        }
        return screenMode;
    }
    public static int getScreenBrightness(Context context){
        // Returned as-is when the setting cannot be read.
        int screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {

        }
        return screenBrightness;
    }
    public static void setScreenMode(Activity activity,int screenMode){
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, screenMode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static void setScreenBrightness(Activity activity,int brightness){
        // There is no catch here, so a failure propagates to the caller.
        Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,brightness);
    }
}
