/*
 * Hosts the app's Cordova web view, starts Baidu push and forwards notification payloads to the
 * page. onCreate sets full-screen before init, initializes the Frontia context and then push with
 * an API key, loads the launch URL and finally restores the non-full-screen window.
 */
package com.bradador.badminton;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.frontia.FrontiaApplication;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set, so this call comes before
        // super.init().
        this.setFullscreen();
        super.init();

        // 在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
        FrontiaApplication.initFrontiaApplication(this.getApplicationContext());
        // Push: 以apikey的方式登录（登录类型 0）
        PushManager.startWork(this.getApplicationContext(),
            0,
            "YOUR_BAIDU_PUSH_API_KEY");

        this.loadUrl(this.launchUrl);

        this.quitFullScreen();
    }

    /**
     * 接收点击通知后应用被打开时触发。
     * 若 intent 含有 "s3" 中的 JSON，则作为 onPush 事件派发给页面。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getStringExtra("s");
        intent.getStringExtra("s2");
        String s3 = intent.getStringExtra("s3");
        if (!StringUtils.isEmpty(s3)) {
            // s3 is concatenated directly as the detail value, so it must be a valid JavaScript
            // expression; the extra {"id":1} yields a detail of {"id":1}.
            String js = "(function () {var event = new CustomEvent('com.alvitia.sp.push.onPush', {'detail': " + s3 + "}); document.dispatchEvent(event); })();";
            this.appView.loadUrl("javascript:" + js);
        }
    }

    public void setFullscreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 恢复非全屏状态
     */
    public void quitFullScreen() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clearing just this bit keeps every other window flag unchanged.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }
}
