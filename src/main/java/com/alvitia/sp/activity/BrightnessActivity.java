/*
 * Takes a brightness fraction from the launching intent's extras, switches the screen to manual
 * brightness mode, writes the level through BrightnessUtils, and finishes at once without showing
 * a layout.
 */
package com.alvitia.sp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;

import com.alvitia.sp.util.BrightnessUtils;

public class BrightnessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		double brightness = getIntent().getExtras().getDouble("brightness");
		
		// switch to manual brightness mode before applying a fixed level
		if (BrightnessUtils.getScreenMode(this) != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
			BrightnessUtils.setScreenMode(this, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		
		// The fraction is scaled to the 0–255 range, and the cast drops the decimals: for example,
		// 0.5 × 255.0 = 127.5 is written as 127.
		BrightnessUtils.setScreenBrightness(this, (int) (brightness * 255.0));
		
		finish();
	}

}
