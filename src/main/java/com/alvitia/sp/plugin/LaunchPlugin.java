/*
 * Answers the web layer's isFirstLaunch request by comparing the installed app version with the
 * version name recorded in private shared preferences. The first call after install stores the
 * current version name and reports true. So does a call where the installed version compares as
 * newer. Other calls report false until the version changes again. The answer goes back as an OK
 * plugin result carrying a boolean.
 */
package com.alvitia.sp.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alvitia.sp.model.AppVersion;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * 启动相关的插件
 */
public class LaunchPlugin extends CordovaPlugin {

    /**
     * 判断是否首次启动Action
     */
    private static final String IS_FIRST_LAUNCH_ACTION = "isFirstLaunch";

    /**
     * 首次启动Key
     */
    private static final String FIRST_START_KEY = "isFirstStart";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {

        if (IS_FIRST_LAUNCH_ACTION.equals(action)) {
            // Stays false if the package lookup throws, so a lookup error is reported as not a
            // first launch, still with status OK.
            boolean isFirst = false;
            try {
                Context context = this.cordova.getActivity();
                PackageManager packageManager = context.getPackageManager();
                PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                // The preferences file is named after the runtime class name, so a subclass would
                // read a separate file.
                SharedPreferences shared = context.getSharedPreferences(getClass().getName(),
                        Context.MODE_PRIVATE);
                String versionName = shared.getString(FIRST_START_KEY, "");
                if (TextUtils.isEmpty(versionName)) {
                    isFirst = true;
                    // Store app version name
                    shared.edit().putString(FIRST_START_KEY, pi.versionName).commit();
                } else {
                    AppVersion storeVersion = new AppVersion(versionName);
                    AppVersion localVersion = new AppVersion(pi.versionName);
                    // Only a compare result of exactly 1, installed against stored, counts as a
                    // first launch and overwrites the stored name; any other result keeps the
                    // stored value.
                    if (1 == localVersion.compare(storeVersion)) {
                        isFirst = true;
                        shared.edit().putString(FIRST_START_KEY, pi.versionName).commit();
                    } else {
                        // Is not newer version name, is not first launch
                        isFirst = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, isFirst);
            callbackContext.sendPluginResult(result);
        }

        // An unknown action is reported as invalid.
        return IS_FIRST_LAUNCH_ACTION.equals(action);
    }

}
