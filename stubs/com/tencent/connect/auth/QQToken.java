/*
 * Stand-in for the Tencent QQ SDK (no registry serves it): a signed-in account's open id, access token
 * and the profile that UserInfo answers with.
 */
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {
    public final String openId;
    public final String accessToken;
    public final JSONObject profile;

    public QQToken(String openId, String accessToken, JSONObject profile) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.profile = profile;
    }
}
