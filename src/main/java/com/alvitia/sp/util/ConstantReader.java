/*
 * Loads name/value pairs from an XML resource named constant, looked up under the package of the
 * activity's class, and serves four of them through getters. The constructor walks the whole
 * document with the pull parser, storing each constant element's name attribute, lowercased, with
 * its value attribute. A later element with the same name overwrites an earlier one, and getters
 * return null for keys that were never read.
 */
package com.alvitia.sp.util;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ConstantReader {
    private static final String WEIBO_APP_KEY = "weibo_app_key";
    private static final String WEIBO_REDIRECT_URL = "weibo_redirect_url";
    private static final String TENCENT_APP_ID = "tencent_app_id";
    private static final String WECHAT_APP_ID = "wechat_app_id";
    private Map<String, String> constants;

    public ConstantReader(Activity activity) {
        int constantId = activity.getResources().getIdentifier("constant", "xml", activity.getClass().getPackage().getName());
        XmlResourceParser xml = activity.getResources().getXml(constantId);
        // Starting at -1 enters the loop and skips the tag check, so the first real event comes
        // from next().
        int eventType = -1;
        Map<String, String> kvs = new HashMap<String, String>();
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if(eventType == XmlResourceParser.START_TAG) {
                String tag = xml.getName();
                if (tag.equalsIgnoreCase("constant")) {
                    // Lowercasing with Locale.ENGLISH keeps keys matching the lowercase lookup
                    // constants whatever the device locale is.
                    String name = xml.getAttributeValue(null, "name").toLowerCase(Locale.ENGLISH);
                    String value = xml.getAttributeValue(null, "value");
                    kvs.put(name,value);
                }
            }
            try {
                eventType = xml.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The parser is closed only after the loop has reached the end of the document.
        xml.close();
        this.constants = kvs;
    }
    public String getWeiboAppKey(){
        return this.constants.get(WEIBO_APP_KEY);
    }
    public String getWeiboRedirectUrl(){
        return this.constants.get(WEIBO_REDIRECT_URL);
    }
    public String getTencentAppId(){
        return this.constants.get(TENCENT_APP_ID);
    }
    public String getWechatAppId(){
        return this.constants.get(WECHAT_APP_ID);
    }

}
