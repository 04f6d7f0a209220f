package com.alvitia.sp.util;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

public class BrightnessUtils {
    public static int getScreenMode(Activity activity){
        int screenMode = 0;
        try {
            screenMode = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        }catch (Exception localException){

        }
        return screenMode;
    }
    public static int getScreenBrightness(Context activity){
        int screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness");
        } catch (Exception localException) {

        }
        return screenBrightness;
    }
    public static void setScreenMode(Activity activity,int paramInt){
        try {
            Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, paramInt);
        }catch (Exception localException){
            localException.printStackTrace();
        }
    }
    public static void setScreenBrightness(Activity activity,int paramInt){
        Settings.System.putInt(activity.getContentResolver(),"screen_brightness",paramInt);
    }
}
