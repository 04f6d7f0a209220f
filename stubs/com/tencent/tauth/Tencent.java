/*
 * Stand-in for the Tencent QQ SDK's Tencent (no registry serves it; sign-in is not rebuilt). Signed out
 * by default: no QQ app is here, so login answers onError. Only a test's own call to
 * setSignedInAccount gives an account, which login and UserInfo then answer with.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static QQToken signedInAccount;

    private final String appId;
    private QQToken token;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void setSignedInAccount(QQToken account) {
        signedInAccount = account;
    }

    /**
     * Answers inside this call; QQ's SDK answers after its login screen returns.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        token = signedInAccount;
        if (token == null) {
            listener.onError(new UiError(-1, "QQ 未安装", "no QQ app for " + appId));
            return -1;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("openid", token.openId);
            response.put("access_token", token.accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onComplete(response);
        return 0;
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getOpenId() {
        return token.openId;
    }

    public String getAccessToken() {
        return token.accessToken;
    }
}
