/*
 * Checks the Launch plugin's isFirstLaunch answer across repeated calls and changing version
 * names.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.close();
    }

    /**
     * Sets versionName on the shadow package info before asking, so the plugin sees it as the
     * installed version.
     */
    private String isFirstLaunchAt(String versionName) throws Exception {
        shadowOf(page.app.getPackageManager()).getInternalMutablePackageInfo(page.app.getPackageName())
                .versionName = versionName;
        return page.message("Launch", "isFirstLaunch", "[]");
    }

    @Test
    public void firstLaunchIsTrueOnceThenFalse() throws Exception {
        assertEquals("true", page.message("Launch", "isFirstLaunch", "[]"));
        assertEquals("false", page.message("Launch", "isFirstLaunch", "[]"));
    }

    @Test
    public void aNewerVersionNameIsAFirstLaunchAgain() throws Exception {
        // Only a strictly newer name counts: 1.10 is newer than 1.9, 1.9.9 is older than 1.10, and
        // 2.0.0 equals 2.0.
        assertEquals("true", isFirstLaunchAt("1.9"));
        assertEquals("true", isFirstLaunchAt("1.10"));
        assertEquals("false", isFirstLaunchAt("1.10"));
        assertEquals("false", isFirstLaunchAt("1.9.9"));
        assertEquals("true", isFirstLaunchAt("2.0"));
        assertEquals("false", isFirstLaunchAt("2.0.0"));
    }
}
