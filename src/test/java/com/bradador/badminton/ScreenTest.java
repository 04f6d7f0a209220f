/*
 * Checks the Screen plugin's orientation, brightness and full-screen actions. It reads back the
 * activity, the system settings and the configuration, and uses Robolectric's looper clock for
 * delayed work.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import com.alvitia.sp.activity.BrightnessActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.close();
    }

    @Test
    public void setRotationAsksForTheOrientationAfterItsDelay() throws Exception {
        page.exec("Screen", "setRotation", "[1]");
        // The change is posted with a 500 ms delay. At 499 ms nothing has been requested yet; at
        // 500 ms, argument 1 has given landscape.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.app.getRequestedOrientation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.app.getRequestedOrientation());

        page.exec("Screen", "setRotation", "[0]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Argument 0 gives portrait after the same delay.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.app.getRequestedOrientation());
    }

    @Test
    public void getRotationAnswersFromTheConfiguration() throws Exception {
        assertEquals("0", page.message("Screen", "getRotation", "[]"));
        // Switching the qualifiers to landscape changes the configuration the plugin reads, so
        // getRotation then answers 1.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("1", page.message("Screen", "getRotation", "[]"));
    }

    @Test
    public void setBrightnessStoresAManualLevelThroughBrightnessActivity() throws Exception {
        // The mode starts at 1, automatic, so the test can show that setBrightness switches it to
        // manual.
        Settings.System.putInt(page.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        page.exec("Screen", "setBrightness", "[0.4]");
        // The level is applied by the started BrightnessActivity, so its intent is captured here.
        Intent started = shadowOf(page.app).getNextStartedActivity();
        assertEquals(BrightnessActivity.class.getName(), started.getComponent().getClassName());

        // Creating the activity from the captured intent runs the code that writes the settings.
        Robolectric.buildActivity(BrightnessActivity.class, started).create();
        assertEquals(0, Settings.System.getInt(page.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 0.4 of the 255 maximum gives 102, the int stored in the setting.
        assertEquals(102, Settings.System.getInt(page.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // Reading back divides by 255 again, so the answer is 102/255 as a float, not exactly 0.4.
        assertEquals(String.valueOf(102 / 255F), page.message("Screen", "getBrightness", "[]"));
    }

    @Test
    public void setFullScreenAndIsFullScreen() throws Exception {
        // setFullScreen sends no result at all; isFullScreen then answers true.
        assertTrue(page.exec("Screen", "setFullScreen", "[true]").results.isEmpty());
        assertEquals("true", page.message("Screen", "isFullScreen", "[]"));
        page.exec("Screen", "setFullScreen", "[false]");
        assertEquals("false", page.message("Screen", "isFullScreen", "[]"));
    }

    @Test
    public void setAutoBrightnessAndIsAutoBrightness() throws Exception {
        page.exec("Screen", "setAutoBrightness", "[true]");
        // isAutoBrightness answers with the mode as 1 or 0, not as a boolean.
        assertEquals("1", page.message("Screen", "isAutoBrightness", "[]"));
        page.exec("Screen", "setAutoBrightness", "[false]");
        assertEquals("0", page.message("Screen", "isAutoBrightness", "[]"));
    }
}
