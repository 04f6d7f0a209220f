/*
 * Lets the web layer read and change screen orientation, window fullscreen flags, brightness and
 * the system auto-brightness mode. Orientation and window changes are posted to the UI thread, and
 * orientation is applied 500 ms later. Reads run directly on the thread that called execute.
 * Setting brightness hands the value to BrightnessActivity rather than changing the window here.
 * Actions not listed fall through to the base plugin's execute.
 */
package com.alvitia.sp.plugin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.alvitia.sp.activity.BrightnessActivity;
import com.alvitia.sp.model.ScreenRotation;
import com.alvitia.sp.util.BrightnessUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 屏幕相关的插件
 */
public class ScreenPlugin extends CordovaPlugin {

    /**
     * 设置自动亮度
     */
    private static final String SET_AUTO_BRIGHTNESS = "setAutoBrightness";
    /**
     * 设置屏幕旋转
     */
    private static final String SET_ROTATION = "setRotation";
    /**
     * 设置全屏
     */
    private static final String SET_FULLSCREEN = "setFullScreen";
    /**
     * 获取屏幕旋转
     */
    private static final String GET_ROTATION = "getRotation";
    /**
     * 设置屏幕亮度
     */
    private static final String SET_BRIGHTNESS = "setBrightness";
    /**
     * 获取屏幕亮度
     */
    private static final String GET_BRIGHTNESS = "getBrightness";
    /**
     * 判断屏幕是否全屏
     */
    private static final String IS_FULLSCREEN = "isFullScreen";
    /**
     * 判断当前是否自动亮度
     */
    private static final String IS_AUTO_BRIGHTNESS = "isAutoBrightness";


    /**
     * Returns true for the eight handled actions; some of them reply before their UI work has run.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        if (SET_ROTATION.equals(action)) {
            // Expects 0 for portrait or 1 for landscape; any other number changes nothing but is
            // still answered with success.
            int rotation = args.getInt(0);
            if (ScreenRotation.PORTRAIT == rotation) {
                // 设置屏幕纵向（延时500毫秒）
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 500 ms after the request; success has already been sent by then.
                        cordova.getActivity().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }, 500);
            } else if (ScreenRotation.LANDSCAPE == rotation) {
                // 设置屏幕横向
                webView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        cordova.getActivity().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }, 500);

            }

            // 异步返回成功
            callbackContext.success();
        } else if (SET_BRIGHTNESS.equals(action)) {
            // 设置屏幕亮度
            cordova.getActivity().runOnUiThread(new Runnable() {
                // args is read inside the runnable, when the UI thread runs it; a non-numeric
                // first argument leaves the bundle without brightness, but the activity still
                // starts.
                @Override
                public void run() {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    try {
                        bundle.putDouble("brightness", args.getDouble(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    intent.putExtras(bundle);
                    // The activity receives the raw number under the brightness key, with no range
                    // check here.
                    intent.setClass(cordova.getActivity(), BrightnessActivity.class);
                    cordova.getActivity().startActivity(intent);
                    // Sent from the UI thread once startActivity has returned.
                    callbackContext.success();
                }
            });
        } else if (SET_FULLSCREEN.equals(action)) {
            // 设置全屏
            boolean isFullScreen = args.getBoolean(0);
            if (isFullScreen) {
                // 设置全屏
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The force-not-fullscreen flag is cleared first because it overrides the
                        // fullscreen flag set next.
                        cordova.getActivity().getWindow()
                                .clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        cordova.getActivity().getWindow()
                                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                });
            } else {
                // 非全屏
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Leaving fullscreen removes the bit directly from the window attributes
                        // and also clears layout-no-limits, so content no longer extends past the
                        // screen decorations.
                        Window window = cordova.getActivity().getWindow();
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.setAttributes(params);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                });
            }
        } else if (GET_ROTATION.equals(action)) {
            // 获取屏幕旋转
            /* 获取当前屏幕的方向 **/
            Configuration configuration = cordova.getActivity().getResources().getConfiguration(); //获取设置的配置信息
            // Any value other than landscape, including an undefined orientation, is reported as 0
            // (portrait).
            int orientation = configuration.orientation; //获取屏幕方向
            int rotation = ScreenRotation.PORTRAIT;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rotation = ScreenRotation.LANDSCAPE;
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                rotation = ScreenRotation.PORTRAIT;
            }
            // Replies with the plain integer 0 or 1 defined in ScreenRotation.
            callbackContext.success(rotation);
        } else if (GET_BRIGHTNESS.equals(action)) {
            // 获取屏幕亮度
            float brightness = BrightnessUtils.getScreenBrightness(cordova.getActivity()) / 255F;
            // The reading is divided by 255 and sent as a float, so 255 gives 1.0 and 128 gives
            // about 0.502.
            PluginResult result = new PluginResult(PluginResult.Status.OK, brightness);
            callbackContext.sendPluginResult(result);
        } else if (IS_FULLSCREEN.equals(action)) {
            // 判断是否处于全屏状态
            boolean isFullScreen = false;
            WindowManager.LayoutParams attrs = cordova.getActivity().getWindow().getAttributes();
            // Masks the window flags, so the answer is true whenever the fullscreen bit is set,
            // whatever other flags are present.
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                    == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                isFullScreen = true;
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, isFullScreen);
            callbackContext.sendPluginResult(result);
        } else if (SET_AUTO_BRIGHTNESS.equals(action)){
            // 设置自动亮度
            boolean isAutoBrightness = args.getBoolean(0);
            // Writes the global system setting, which affects every app and needs the system
            // write-settings permission.
            if (isAutoBrightness){
                // 是自动亮度
                Settings.System.putInt(cordova.getActivity().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }else {
                // 不是自动亮度
                Settings.System.putInt(cordova.getActivity().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } else if (IS_AUTO_BRIGHTNESS.equals(action)) {
            // 查询当前是否自动亮度
            int screenMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
            // Replies with the raw mode value, 1 for automatic and 0 for manual; a missing setting
            // falls back to manual.
            try {
                screenMode = Settings.System.getInt(cordova.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            callbackContext.success(screenMode);
        } else {
            // Unknown actions go to the base implementation instead of returning false here.
            return super.execute(action, args, callbackContext);
        }

        return true;
    }

}
