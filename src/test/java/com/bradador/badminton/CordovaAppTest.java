package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

    @Test
    public void startLoadsTheLaunchPageWithThePluginsRegistered() {
        CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
        shadowOf(app.getMainLooper()).idle();
        CordovaWebView appView = (CordovaWebView) app.findViewById(100);

        assertEquals("file:///android_asset/www/index.html", shadowOf(appView).getLastLoadedUrl());
        for (String name : new String[] {"Launch", "Location", "Screen", "Storage", "ThirdParty", "Update"}) {
            assertNotNull(name, appView.pluginManager.getPlugin(name));
        }
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
