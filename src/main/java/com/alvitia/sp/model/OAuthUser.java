/*
 * Write-only holder for a third-party account whose fields are read back only through toMap under
 * fixed keys.
 */
package com.alvitia.sp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 第三方授权的用户
 */
public class OAuthUser {
    private String accountId;
    private String accessToken;
    private String accountName;
    private String avatar;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Unset fields go into the map as null values, which HashMap accepts, so all four keys are
     * always present.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("accountId", accountId);
        map.put("accessToken", accessToken);
        map.put("accountName", accountName);
        map.put("avatar", avatar);
        return map;
    }
}
