/*
 * Drives the Update plugin's download action through Page against a local TestServer, with
 * ShadowEnvironment deciding whether external storage is mounted. On success, the body must land
 * in papa/com.bradador.badminton.apk under external storage. An ACTION_VIEW intent with the APK
 * MIME type must be started for that file, and no notification may remain. A missing file, a
 * failed save or unmounted storage must each answer ERROR with a fixed message.
 */
package com.bradador.badminton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Page page = new Page();

    @After
    public void stop() {
        page.close();
    }

    @Test
    public void downloadSavesTheApkAndStartsItsInstall() throws Exception {
        // One non-zero byte at index 7 means an all-zero file of the right length fails the
        // comparison.
        byte[] apk = new byte[20000];
        apk[7] = 42;
        TestServer server = new TestServer("/app.apk", "application/vnd.android.package-archive", apk, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            page.exec("Update", "download", "[\"" + server.url() + "\"]");
            // The install may start after exec returns, so the test waits until an activity has
            // been started.
            page.await(() -> shadowOf(page.app).peekNextStartedActivity() != null);
        } finally {
            server.stop();
        }

        Intent install = shadowOf(page.app).getNextStartedActivity();
        File saved = new File(Environment.getExternalStorageDirectory(), "papa/com.bradador.badminton.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(saved.getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        NotificationManager notifications = (NotificationManager) page.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aFailedDownloadOrSaveAnswersTheErrorAndInstallsNothing() throws Exception {
        TestServer server = new TestServer("/app.apk", "application/vnd.android.package-archive", new byte[100], false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), "papa/com.bradador.badminton.apk").mkdirs();
        try {
            for (String url : new String[] {server.url().replace("app", "gone"), server.url()}) {
                PluginResult result = page.result("Update", "download", "[\"" + url + "\"]");
                // getStatus returns an int, so the enum's ordinal is what gets compared.
                assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
                assertEquals("下载失败", result.getStrMessage());
            }
        } finally {
            server.stop();
        }
        assertNull(shadowOf(page.app).getNextStartedActivity());
    }

    @Test
    public void downloadWithoutExternalStorageAnswersTheError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // No server runs for this URL; the storage message is what must come back.
        PluginResult result = page.result("Update", "download", "[\"http://127.0.0.1/app.apk\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("SD卡不存在", result.getStrMessage());
    }
}
