/*
 * Stand-in for the Tencent QQ SDK's UserInfo (no registry serves it; sign-in is not rebuilt): answers
 * the signed-in account's profile, or an error without one.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers inside this call; QQ's SDK answers later, after a network request.
     */
    public void getUserInfo(IUiListener listener) {
        if (token == null) {
            listener.onError(new UiError(-1, "未登录", null));
        } else {
            listener.onComplete(token.profile);
        }
    }
}
