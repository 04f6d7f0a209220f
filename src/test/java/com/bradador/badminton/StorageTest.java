package com.bradador.badminton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.alvitia.sp.cordova.SPWebViewClient;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Encoded with the platform's default charset; downloads must return exactly these bytes.
     */
    private static final byte[] TEXT = "你好, badminton".getBytes();
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * Created fresh in start, so each test gets its own activity and database.
     */
    private Page page;
    /**
     * Every server a test starts; stop ends them all after the page closes.
     */
    private final List<TestServer> servers = new ArrayList<TestServer>();

    @Before
    public void start() {
        page = new Page();
    }

    @After
    public void stop() {
        page.close();
        for (TestServer server : servers) {
            server.stop();
        }
    }

    /**
     * With hold true, the server keeps its answer until release is counted down, which lets a test
     * catch a download while it is still loading.
     */
    private TestServer serve(String path, String contentType, byte[] body, boolean hold) throws Exception {
        TestServer server = new TestServer(path, contentType, body, hold);
        servers.add(server);
        return server;
    }

    private JSONObject get(String key) throws Exception {
        PluginResult result = page.result("Storage", "get", new JSONArray().put(key).toString());
        // A NULL message means the key has no row, and that is returned here as null.
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_NULL ? null : new JSONObject(result.getMessage());
    }

    private void awaitStatus(final String key, final String status) throws Exception {
        // A missing row keeps the poll waiting rather than failing.
        page.await(() -> get(key) != null && status.equals(get(key).getString("status")));
    }

    private void set(String... args) throws Exception {
        // set never answers, so an empty result list also confirms it sent no error.
        assertTrue(page.exec("Storage", "set", new JSONArray(args).toString()).results.isEmpty());
    }

    private void awaitCount(String prefix, String count) throws Exception {
        // Counts arrive as text, so the expected count is compared as a string.
        page.await(() -> count.equals(page.message("Storage", "count", "[\"" + prefix + "\"]")));
    }

    /** Starts the download of "doc" from a server that holds its answer, once the row is loading. */
    private TestServer loadingDownload(String path, String contentType) throws Exception {
        TestServer server = serve(path, contentType, TEXT, true);
        set("doc", "v", server.url());
        awaitStatus("doc", "loading");
        return server;
    }

    /** Lets the held answer go and gives a stopped download time to show that it stays stopped. */
    private void releaseStopped(TestServer server) throws Exception {
        server.release.countDown();
        // The download runs on its own thread, not the looper, so real time has to pass before
        // idling can show whether it stayed stopped.
        Thread.sleep(300);
        page.idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, which is enough for these small bodies.
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void keyValuesAreStoredQueriedAndRemoved() throws Exception {
        set("user.name", "Li");
        set("user.age", "20");
        set("other", "x");
        // An empty prefix matches every key.
        awaitCount("", "3");

        assertEquals("Li", get("user.name").getString("value"));
        assertEquals("complete", get("user.name").getString("status"));
        assertNull(get("nobody"));
        assertEquals("true", page.message("Storage", "exists", "[\"user.age\"]"));
        assertEquals("false", page.message("Storage", "exists", "[\"nobody\"]"));
        assertEquals("2", page.message("Storage", "count", "[\"user.\"]"));
        assertEquals(2, new JSONArray(page.message("Storage", "getAll", "[\"user.\"]")).length());

        set("user.name", "Wang");
        // Setting an existing key replaces its value instead of adding a row, so the count stays
        // 3.
        page.await(() -> "Wang".equals(get("user.name").getString("value")));
        awaitCount("", "3");

        page.exec("Storage", "remove", "[\"user.name\"]");
        awaitCount("user.", "1");
        page.exec("Storage", "removeAll", "[\"user.\"]");
        awaitCount("", "1");
    }

    @Test
    public void downloadMovesTheRowFromLoadingToCompleteAndTellsThePage() throws Exception {
        TestServer server = loadingDownload("/files/doc.txt", "text/plain; charset=utf-8");

        // Letting the held answer go lets the task finish. The row then carries the content type
        // split from its charset, plus the body as base64.
        server.release.countDown();
        awaitStatus("doc", "complete");
        JSONObject doc = get("doc");
        assertEquals("text/plain", doc.getString("mimeType"));
        assertEquals("utf-8", doc.getString("encoding"));
        assertArrayEquals(TEXT, Base64.decode(doc.getString("base64Content"), 0));
        // Completion also reaches the page as a javascript event that carries the key.
        assertTrue(page.lastLoadedUrl().contains("'com.alvitia.sp.storage.onContentDownloadComplete', {'detail': {"));
        assertTrue(page.lastLoadedUrl().contains("\"key\":\"doc\""));
    }

    @Test
    public void failedDownloadsLeaveTheRowInError() throws Exception {
        TestServer missing = serve("/files/there.txt", "text/plain", TEXT, false);
        TestServer closed = serve("/files/closed.txt", "text/plain", TEXT, false);
        // One url names a path the server was not given, and the other a server already stopped;
        // both rows end in error.
        closed.stop();
        set("missing", "v", missing.url().replace("there", "gone"));
        set("closed", "v", closed.url());

        awaitStatus("missing", "error");
        awaitStatus("closed", "error");
    }

    @Test
    public void refreshOfAStoredKeyDownloadsTheNewUrl() throws Exception {
        TestServer first = serve("/files/first.txt", "text/plain", TEXT, false);
        TestServer second = serve("/files/second.png", "image/png", IMAGE, false);
        set("doc", "v1", first.url());
        awaitStatus("doc", "complete");

        // Five arguments are passed: key, value, the new url, null and true. With these, the
        // stored row is downloaded again from the new url.
        page.exec("Storage", "set", new JSONArray().put("doc").put("v2").put(second.url()).put(JSONObject.NULL).put(true).toString());
        // Waits for the url change first, because the row may still show complete from the first
        // download.
        page.await(() -> second.url().equals(get("doc").getString("url")));
        awaitStatus("doc", "complete");
        assertEquals("v2", get("doc").getString("value"));
        assertArrayEquals(IMAGE, Base64.decode(get("doc").getString("base64Content"), 0));
    }

    @Test
    public void pausedDownloadWaitsAndDownloadStartsItAgain() throws Exception {
        TestServer server = loadingDownload("/files/paused.txt", "text/plain");

        page.exec("Storage", "pause", "[\"doc\"]");
        awaitStatus("doc", "waiting");
        // Releasing the server after the pause shows that the cancelled task never completes the
        // row.
        releaseStopped(server);
        assertEquals("waiting", get("doc").getString("status"));

        page.exec("Storage", "download", "[\"doc\"]");
        awaitStatus("doc", "complete");
        // Asking to download an unknown key sends no result.
        assertTrue(page.exec("Storage", "download", "[\"nobody\"]").results.isEmpty());
    }

    @Test
    public void downloadBroadcastsForAKeyNoLongerStoredAreIgnored() throws Exception {
        for (String action : new String[] {"com.alvitia.sp.plugin.StoragePlugin", "com.alvitia.sp.plugin.webClient"}) {
            // Every broadcast type is sent on both actions for a key that no row holds, and none
            // of them creates a row.
            for (int type : new int[] {2, 1, 9}) {
                Intent intent = new Intent(action).putExtra("key", "gone").putExtra("type", type);
                LocalBroadcastManager.getInstance(page.app).sendBroadcast(intent);
            }
        }
        page.idle();
        assertNull(get("gone"));
    }

    @Test
    public void pauseAllStopsDownloadsAndDownloadAllResumesWaitingRows() throws Exception {
        TestServer server = loadingDownload("/files/all.txt", "text/plain");

        page.exec("Storage", "pauseAll", "[]");
        releaseStopped(server);
        // After pauseAll only "not complete" is asserted; the later pause is what brings the row
        // to waiting.
        assertNotEquals("complete", get("doc").getString("status"));

        page.exec("Storage", "pause", "[\"doc\"]");
        awaitStatus("doc", "waiting");
        // downloadAll restarts the rows whose status is waiting.
        page.exec("Storage", "downloadAll", "[]");
        awaitStatus("doc", "complete");
    }

    @Test
    public void localdbUrlQueuesTheDownloadThenServesTheStoredFile() throws Exception {
        TestServer server = serve("/img/p.png", "image/png", IMAGE, false);
        WebViewClient client = shadowOf(page.view).getWebViewClient();
        String url = server.url().replace("http://", "localdb://pic/");

        // The first request is answered straight from the server while the download is queued.
        WebResourceResponse direct = client.shouldInterceptRequest(page.view, url);
        assertEquals("image/png", direct.getMimeType());
        assertArrayEquals(IMAGE, read(direct.getData()));

        awaitStatus("pic", "complete");
        // Once complete, the same url is served from the stored file with the same type and bytes.
        WebResourceResponse stored = client.shouldInterceptRequest(page.view, url);
        assertEquals("image/png", stored.getMimeType());
        assertArrayEquals(IMAGE, read(stored.getData()));
    }

    @Test
    public void localdbUrlBelowSdk14IsKeyedByItsHttpUrl() throws Exception {
        TestServer server = serve("/files/page.txt", "text/plain; charset=utf-8", TEXT, false);
        // With no key segment in the url, the row is keyed by the plain http url, as
        // awaitStatus(server.url()) shows.
        SPWebViewClient client = new SPWebViewClient(page.app, page.view);
        String url = server.url().replace("http://", "localdb://");

        // This client answers null while the download is still only queued.
        assertNull(client.shouldInterceptRequest(page.view, url));
        awaitStatus(server.url(), "complete");
        WebResourceResponse stored = client.shouldInterceptRequest(page.view, url);
        assertEquals("text/plain", stored.getMimeType());
        // The stored response carries the charset split off the content type as its encoding.
        assertEquals("utf-8", stored.getEncoding());
        assertArrayEquals(TEXT, read(stored.getData()));
    }
}
