/*
 * Writes a Weibo Oauth2AccessToken's uid, token and expiry time into private shared preferences.
 */
package com.alvitia.sp.util;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存微博授权的 token
 */
public class AccessTokenKeeper {
    public static final String PREFERENCES_NAME = "com_alvitia_sp_weibo";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // commit writes synchronously and returns a boolean, which is not checked here.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putLong("expires_time", token.getExpiresTime())
                .commit();
    }
}
