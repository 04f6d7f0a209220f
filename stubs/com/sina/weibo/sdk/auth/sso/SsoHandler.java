/*
 * Stand-in for the Sina Weibo SDK's SsoHandler (no registry serves it; sign-in is not rebuilt). It asks
 * the Weibo app for authorization with startActivityForResult, and answers that request when its
 * result comes back: RESULT_OK with data completes with the data's extras, anything else cancels.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO_AUTH = 5650;
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    private final Activity activity;
    private final WeiboAuth weiboAuth;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent(WEIBO_PACKAGE + ".action.AUTHORIZE");
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra("appKey", weiboAuth.appKey);
        intent.putExtra("redirectUri", weiboAuth.redirectUrl);
        intent.putExtra("scope", weiboAuth.scope);
        // Weibo's SDK falls back to web authorization when the Weibo app is missing; this stub
        // always starts the app.
        activity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }
}
