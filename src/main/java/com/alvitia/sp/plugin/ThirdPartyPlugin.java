/*
 * Runs third-party login for a Cordova page: the "oauth" action reads a platform code from the
 * first argument and starts the Weibo, QQ or WeChat flow, and the listener classes turn each
 * outcome into a JSON reply on the CallbackContext. Weibo login goes through an SsoHandler whose
 * result comes back through onActivityResult, so execute registers the plugin for activity
 * results. A successful Weibo login saves the token and then fetches the profile over HTTP, while
 * QQ login chains a second listener to fetch user info. Every reply uses PluginResult status OK
 * and puts the outcome in a "status" field, plus "user" or "msg". The WeChat branch only sends a
 * request through wxApi and sends nothing to the callback here.
 */
package com.alvitia.sp.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvitia.sp.model.OAuthUser;
import com.alvitia.sp.util.AccessTokenKeeper;
import com.alvitia.sp.util.ConstantReader;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方相关插件
 * 包含三方授权功能
 *
 */
public class ThirdPartyPlugin extends CordovaPlugin {
    /**
     * Compared with args.getInt(0) in execute, so a call with 1 starts Weibo, 2 QQ and 3 WeChat.
     */
    private static final int PLATFORM_SINA = 1;
    private static final int PLATFORM_QQ = 2;
    private static final int PLATFORM_WEIXIN = 3;

    private static final int SHARE_PLATFORM_SINA = 1;
    private static final int SHARE_PLATFORM_WECHAT = 2;
    private static final int SHARE_PLATFORM_WECHAT_TIMELINE = 3;
    private static final int SHARE_PLATFORM_QQ = 4;

    private static final String ACTION_OAUTH = "oauth";
    private static final String ACTION_SHARE = "share";

    /**
     * Every result is sent with PluginResult.Status.OK, so these strings under KEY_STATUS are the
     * only thing that separates success, failure and cancel.
     */
    private static final String STATUS_CANCEL = "Cancel";
    private static final String STATUS_FAILURE = "Failure";
    private static final String STATUS_OK = "OK";
    private static final String KEY_STATUS = "status";
    private static final String KEY_USER = "user";
    private static final String KEY_MSG = "msg";
    private static final String STATUS_CANCEL_DESC = "取消授权";


    /**
     * 腾讯实例
     */
    private Tencent mTencent;
    /**
     * 微博 API 接口类的实例
     */
    private IWeiboShareAPI mWeiboShareAPI;
    /**
     * 微信接口实例
     */
    private IWXAPI wxApi;

    /**
     * 微博接口权限信息
     */
    private WeiboAuth weiboAuthInfo;
    /**
     * 微博授权 handler
     */
    private SsoHandler ssoHandler;

    /**
     * Supplies the app keys and redirect URL that initialize passes to each SDK.
     */
    private ConstantReader constantReader;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Activity activity = cordova.getActivity();
        constantReader = new ConstantReader(activity);
        /*
         * 微博授权实例化
         */
        String consumerKey = constantReader.getWeiboAppKey();
        String redirectUrl = constantReader.getWeiboRedirectUrl();

        // The SsoHandler is kept as a field so that onActivityResult forwards results to the same
        // instance that started the Weibo login.
        weiboAuthInfo = new WeiboAuth(this.cordova.getActivity(), consumerKey, redirectUrl, "");
        ssoHandler = new SsoHandler(this.cordova.getActivity(), this.weiboAuthInfo);

        /**
         * 腾讯授权实例化
         */

        String app_id = constantReader.getTencentAppId();
        // Uses the application context, so the Tencent instance does not hold on to the activity.
        mTencent = Tencent.createInstance(app_id, cordova.getActivity().getApplicationContext());

        /**
         * 微信授权实例化
         */
        String app_id_weixin = constantReader.getWechatAppId();
        wxApi = WXAPIFactory.createWXAPI(this.cordova.getActivity(), app_id_weixin, false);


    }

    /**
     * Returns the current millisecond time as text, prefixed by type when type is not null. For
     * example, "text" at 1000 ms gives "text1000".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public boolean execute(String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        //TODO 分享功能暂未加入
    if (ACTION_OAUTH.equals(action)) {
        /**
         * 第一个参数 第三方平台
         */
        int platform = args.getInt(0);
        // execute runs on a Cordova worker thread, so the Weibo SSO call, which opens UI, is
        // posted to the activity's UI thread below.
        if (PLATFORM_SINA == platform) {
            /**
             * step 1 调用微博授权
             */
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ssoHandler.authorize(new WBAuthListener(callbackContext));
                }
            });

        } else if (PLATFORM_QQ == platform) {
            // This listener has an empty scope, so its onComplete fetches user info rather than
            // replying.
            TencentUiListener uiListener = new TencentUiListener(cordova.getActivity(), callbackContext);
            mTencent.login(cordova.getActivity(), TencentUiListener.SCOPE_GET_USER_INFO, uiListener);
        } else if (PLATFORM_WEIXIN == platform) {
            // The scope and state strings are passed to the WeChat SDK as they are; no reply is
            // built in this branch.
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        } else {
            // An unknown platform code returns false, so Cordova treats the call as an unhandled
            // action and skips the registration below.
            return false;
        }
    }

        // Needed for the Weibo SSO result to reach onActivityResult; it also runs for actions
        // other than oauth.
        cordova.setActivityResultCallback(this);

        // Returns true only for the oauth action, so any other action is reported as not handled.
        return ACTION_OAUTH.equals(action);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the Weibo handler, which decides on its own
        // whether the request code belongs to it.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Two-stage listener: the scope field picks the stage, with an empty scope meaning login and
     * SCOPE_GET_USER_INFO meaning the user-info reply.
     */
    private class TencentUiListener implements IUiListener {
        private static final String SCOPE_GET_USER_INFO = "get_user_info";
        String scope = "";
        Context context;
        CallbackContext callbackContext;

        public TencentUiListener(Context context, CallbackContext callbackContext) {
            this.context = context;
            this.callbackContext = callbackContext;
        }

        public TencentUiListener(Context context, CallbackContext callbackContext, String scope) {
            this.context = context;
            this.callbackContext = callbackContext;
            this.scope = scope;
        }

        @Override
        public void onComplete(Object response) {
            // Login stage: the login response itself is ignored, and a second listener with the
            // user-info scope receives the profile request's answer.
            if (scope.equals("")) {
                UserInfo info = new UserInfo(context, mTencent.getQQToken());
                info.getUserInfo(new TencentUiListener(context, callbackContext, SCOPE_GET_USER_INFO));

            } else if (scope.equals(SCOPE_GET_USER_INFO)) {
                // Account id and token come from mTencent, while the nickname and small avatar
                // come from the user-info response.
                JSONObject jsonObject = (JSONObject) response;
                OAuthUser oAuthUser = new OAuthUser();
                try {
                    oAuthUser.setAccountId(mTencent.getOpenId());
                    oAuthUser.setAccessToken(mTencent.getAccessToken());
                    oAuthUser.setAccountName(jsonObject.getString("nickname"));
                    oAuthUser.setAvatar(jsonObject.getString("figureurl_qq_1"));
                    //TODO qq授权接口加入保持token

                } catch (JSONException e) {
                    // If a key is missing, the fields set before it stay and the rest stay unset.
                    // For example, with no "nickname" only the id and token are filled, but a
                    // result is still sent with status OK.
                    e.printStackTrace();
                }
                Map<String, Object> m = new HashMap<String, Object>();
                m.put(KEY_STATUS, STATUS_OK);
                m.put(KEY_USER, new JSONObject(oAuthUser.toMap()));
                JSONObject result = new JSONObject(m);

                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
            }

        }

        @Override
        public void onError(UiError uiError) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put(KEY_STATUS, STATUS_FAILURE);
            // On failure the SDK's error message becomes "msg".
            m.put(KEY_MSG, uiError.errorMessage);
            JSONObject result = new JSONObject(m);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }

        @Override
        public void onCancel() {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put(KEY_STATUS, STATUS_CANCEL);
            m.put(KEY_MSG, STATUS_CANCEL_DESC);
            JSONObject result = new JSONObject(m);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }
    }

    /**
     * Receives the Weibo SSO outcome. On success it fills the user from the token, then from the
     * users/show profile request.
     */
    private class WBAuthListener implements WeiboAuthListener {
        CallbackContext callbackContext;

        public WBAuthListener(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void onComplete(Bundle bundle) {
            Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
            if (token.isSessionValid()) {

                // 获取用户信息接口
                final String sUid = token.getUid(); // 当前授权用户的 UID
                final String sAccessToken = token.getToken();
                // The token is stored through AccessTokenKeeper before the profile request, so it
                // is kept even if that request fails.
                AccessTokenKeeper.writeAccessToken(cordova.getActivity(), token);
                //TODO 使用sdk请求用户登录信息
                Map<String, String> paramMap = new HashMap<String, String>();
                // users/show needs both the uid and the access token as query parameters.
                paramMap.put("uid", sUid);
                paramMap.put("access_token", sAccessToken);

                // Declared final so the anonymous HTTP handler can add the name and avatar once
                // the profile arrives.
                final OAuthUser oAuthUser = new OAuthUser();
                oAuthUser.setAccountId(sUid);
                oAuthUser.setAccessToken(sAccessToken);

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams(paramMap);
                client.get(cordova.getActivity(), "https://api.weibo.com/2/users/show.json", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // A JSONException here is only printed, and no result is sent for this
                            // call.
                            oAuthUser.setAccountName(response.getString("name"));
                            oAuthUser.setAvatar(response.getString("avatar_hd"));
                            Map<String, Object> m = new HashMap<String, Object>();
                            m.put(KEY_STATUS, STATUS_OK);
                            m.put(KEY_USER, new JSONObject(oAuthUser.toMap()));
                            JSONObject result = new JSONObject(m);
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Map<String, Object> m = new HashMap<String, Object>();
                        m.put(KEY_STATUS, STATUS_FAILURE);
                        // The raw response text becomes "msg" with status Failure.
                        m.put(KEY_MSG, responseString);
                        JSONObject result = new JSONObject(m);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    }
                });

            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put(KEY_STATUS, STATUS_FAILURE);
            // The SDK exception's message is passed back as "msg".
            m.put(KEY_MSG, e.getMessage());
            JSONObject result = new JSONObject(m);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }

        @Override
        public void onCancel() {
            Map<String, Object> m = new HashMap<String, Object>();
            // Uses the same cancel reply as QQ, so the page sees one status for both platforms.
            m.put(KEY_STATUS, STATUS_CANCEL);
            m.put(KEY_MSG, STATUS_CANCEL_DESC);
            JSONObject result = new JSONObject(m);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        }

    }
}
