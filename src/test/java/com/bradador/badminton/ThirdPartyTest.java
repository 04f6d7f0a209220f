/*
 * Drives the ThirdParty plugin's oauth action through Page, picking the provider by its one
 * argument: these tests use 1 for Weibo, 2 for QQ and 3 for WeChat. The SDK stubs make each
 * sign-in visible. Weibo's request is an activity started for result, which the test answers.
 * WeChat's is a plain started activity. QQ follows the static account set with
 * Tencent.setSignedInAccount.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alvitia.sp.util.AccessTokenKeeper;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.close();
        // The QQ stub keeps the account in a static field; without this reset, one test's account
        // would leak into the next.
        Tencent.setSignedInAccount(null);
    }

    /** Signs in with Weibo, answering the Weibo app's request with the given result. */
    private Page.Callback weibo(int resultCode, Intent data) throws Exception {
        Page.Callback callback = page.exec("ThirdParty", "oauth", "[1]");
        // receiveResult looks up the request code recorded for this same intent and calls the
        // activity's onActivityResult with it.
        ShadowActivity.IntentForResult request = shadowOf(page.app).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", request.intent.getPackage());
        shadowOf(page.app).receiveResult(request.intent, resultCode, data);
        return callback;
    }

    @Test
    public void weiboKeepsTheToken() throws Exception {
        // expires_in is seconds as text: 3600 gives a token valid for an hour after parsing.
        Intent data = new Intent().putExtra("uid", "1001").putExtra("access_token", "wb-token").putExtra("expires_in", "3600");
        weibo(Activity.RESULT_OK, data);

        SharedPreferences kept = page.app.getSharedPreferences(AccessTokenKeeper.PREFERENCES_NAME, 0);
        assertEquals("1001", kept.getString("uid", null));
        assertEquals("wb-token", kept.getString("access_token", null));
    }

    @Test
    public void cancelledWeiboAuthorizationAnswersCancel() throws Exception {
        // The Weibo stub cancels on anything but RESULT_OK with extras, so null data here gives a
        // Cancel answer.
        JSONObject answer = new JSONObject(weibo(Activity.RESULT_CANCELED, null).results.get(0).getMessage());
        assertEquals("Cancel", answer.getString("status"));
        assertEquals("取消授权", answer.getString("msg"));
    }

    @Test
    public void qqAnswersTheSignedInUserOrFailure() throws Exception {
        // No account is set, so the QQ stub's login answers onError.
        JSONObject signedOut = new JSONObject(page.message("ThirdParty", "oauth", "[2]"));
        assertEquals("Failure", signedOut.getString("status"));

        JSONObject profile = new JSONObject().put("nickname", "羽毛球").put("figureurl_qq_1", "http://qq/1.png");
        Tencent.setSignedInAccount(new QQToken("open-1", "qq-token", profile));
        JSONObject answer = new JSONObject(page.message("ThirdParty", "oauth", "[2]"));
        assertEquals("OK", answer.getString("status"));
        JSONObject user = answer.getJSONObject("user");
        assertEquals("open-1", user.getString("accountId"));
        assertEquals("qq-token", user.getString("accessToken"));
        assertEquals("羽毛球", user.getString("accountName"));
        assertEquals("http://qq/1.png", user.getString("avatar"));
    }

    @Test
    public void wechatSendsTheAuthRequestToWechat() throws Exception {
        page.exec("ThirdParty", "oauth", "[3]");
        // This is a plain startActivity, not one for result, so getNextStartedActivity finds it.
        Intent request = shadowOf(page.app).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getPackage());
        assertEquals("snsapi_userinfo", request.getStringExtra("scope"));
    }
}
