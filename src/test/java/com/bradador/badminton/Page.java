/*
 * Test helper that starts a CordovaApp under Robolectric and calls plugins directly, recording
 * every result they send. exec returns at once, while result and message poll the main looper
 * until a first result arrives. close tears the activity down and clears the database helper, so
 * tests call it in @After.
 */
package com.bradador.badminton;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The page's side of the bridge: starts CordovaApp and runs plugin actions as PluginManager.exec does,
 * keeping what reaches the page.
 */
final class Page {
    /**
     * setup takes the activity through create, start and resume before any plugin is used.
     */
    final ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class).setup();
    final CordovaApp app = controller.get();
    final CordovaWebView view = (CordovaWebView) app.findViewById(100);

    Page() {
        // Runs work posted during startup, so each test begins from a settled activity.
        idle();
    }

    Callback exec(String service, String action, String rawArgs) throws JSONException {
        Callback callback = new Callback(view);
        if (!view.pluginManager.getPlugin(service).execute(action, rawArgs, callback)) {
            // Like PluginManager.exec, an action the plugin does not handle is answered with
            // INVALID_ACTION.
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return callback;
    }

    /** The first result that reaches the page, waiting for it. */
    PluginResult result(String service, String action, String rawArgs) throws Exception {
        final Callback callback = exec(service, action, rawArgs);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !callback.results.isEmpty();
            }
        });
        // Later results, from callbacks that keep firing, are ignored here.
        return callback.results.get(0);
    }

    String message(String service, String action, String rawArgs) throws Exception {
        return result(service, action, rawArgs).getMessage();
    }

    String lastLoadedUrl() {
        return shadowOf(view).getLastLoadedUrl();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and idles the looper on each pass, because plugin answers posted to
        // the main thread run only while it is idled.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.call()) {
                return;
            }
        }
        fail("condition not met in time");
    }

    void close() {
        // pause, stop and destroy are called in the order a real activity receives them.
        controller.pause().stop().destroy();
        // the installed web client never releases its helper: drop it so the next app opens its own database
        OpenHelperManager.setHelper(null);
    }

    static class Callback extends CallbackContext {
        final List<PluginResult> results = new ArrayList<PluginResult>();

        Callback(CordovaWebView view) {
            super("test", view);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            // Locked because plugins may answer from background threads while the test reads the
            // list.
            synchronized (results) {
                // Once a final result has gone out, isFinished is true and further results are not
                // recorded.
                if (!isFinished()) {
                    results.add(pluginResult);
                }
            }
            super.sendPluginResult(pluginResult);
        }
    }
}
