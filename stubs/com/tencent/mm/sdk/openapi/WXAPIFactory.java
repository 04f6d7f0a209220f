/*
 * Stand-in for the WeChat SDK's WXAPIFactory (no registry serves it; sign-in is not rebuilt). sendReq
 * hands the request to the WeChat app: an Intent for its package carrying the app id, scope and state,
 * started from the context given here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    /**
     * checkSignature is ignored here; WeChat's SDK uses it to check the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(SendAuth.Req req) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage(WECHAT_PACKAGE);
                intent.putExtra("appId", appId);
                intent.putExtra("scope", req.scope);
                intent.putExtra("state", req.state);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
