/*
 * Robolectric checks that CordovaApp loads its start page, registers the listed plugins, and
 * dispatches push payloads into the page.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.close();
    }

    @Test
    public void startLoadsTheLaunchPageWithThePluginsRegistered() {
        assertEquals("file:///android_asset/www/index.html", page.lastLoadedUrl());
        for (String name : new String[] {"Launch", "Location", "Screen", "Storage", "ThirdParty", "Update"}) {
            assertNotNull(name, page.view.pluginManager.getPlugin(name));
        }
        // Zero after masking means the window starts without the full-screen flag.
        assertEquals(0, page.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void pushIntentDispatchesOnPushWithItsDetail() {
        // An intent carrying only "s" triggers no dispatch, so the last loaded url is still the
        // start page.
        page.controller.newIntent(new Intent().putExtra("s", "title"));
        assertEquals("file:///android_asset/www/index.html", page.lastLoadedUrl());

        // The "s3" text is placed unchanged as the event detail inside a javascript: url.
        page.controller.newIntent(new Intent().putExtra("s3", "{\"id\":7}"));
        assertEquals("javascript:(function () {var event = new CustomEvent('com.alvitia.sp.push.onPush', "
                + "{'detail': {\"id\":7}}); document.dispatchEvent(event); })();", page.lastLoadedUrl());
    }
}
