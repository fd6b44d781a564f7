/*
 * Runs the WebUpdate plugin end to end against a local UpdateServer that serves a copy of the
 * packaged index.html plus one new file. Tests install bundles, switch to them with applyNow or a
 * restart, confirm them with ready or let the watchdog expire, and read the outcome through info
 * and the WebView's last loaded page. Waiting relies on Host: waitMs moves the looper clock for
 * the 300 ms switch delay and the ready timeout, and restart makes a new cold start on the same
 * app data.
 */
package com.telbenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class WebUpdateTest {

    /**
     * The page shown when no bundle is active.
     */
    private static final String PACKAGED = "file:///android_asset/public/index.html";
    private static final String ZEROS = "0000000000000000000000000000000000000000000000000000000000000000";

    private ActivityController<MainActivity> app;
    private Path site;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // The site holds index.html identical to the packaged one and js/app.js, which the
        // packaged assets lack, so an install has one file to reuse and one to download.
        app = Host.start();
        // A bundle of the packaged page and one new file.
        site = Files.createTempDirectory("site");
        try (InputStream in = app.get().getAssets().open("public/index.html")) {
            Files.copy(in, site.resolve("index.html"));
        }
        Files.createDirectories(site.resolve("js"));
        Files.write(site.resolve("js/app.js"), "start();".getBytes());
        server = new UpdateServer(site, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Bridge bridge() {
        return app.get().getBridge();
    }

    private JSObject call(final String method, final String json) throws Exception {
        return Host.call(bridge(), "WebUpdate", method, json);
    }

    private JSObject install(final String build) throws Exception {
        return call("install", server.installRequest(build, 1));
    }

    /**
     * Gives the rejection message, and fails the test if the call resolves.
     */
    private String rejection(final String method, final String json) throws Exception {
        try {
            call(method, json);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("resolved: " + json);
        return null;
    }

    private static String build(final Object bundle) throws Exception {
        // info reports an absent bundle as JSONObject.NULL, which this maps to null; otherwise the
        // bundle's build name is read.
        return bundle == JSONObject.NULL ? null : ((JSONObject) bundle).getString("build");
    }

    private void switchNow() throws Exception {
        assertTrue(call("applyNow", "{}").getBoolean("switched"));
        // The switch happens 300 ms after applyNow resolves, so the looper clock is moved on
        // before the new page is checked.
        Host.waitMs(300);
    }

    private String bundlePage(final String build) {
        return new File(WebUpdatePlugin.bundleDir(app.get(), build), "index.html").toURI().toString();
    }

    @Test
    public void installReusesPackagedAndInstalledFilesDownloadsTheRestAndQueuesIt() throws Exception {
        // index.html matches the packaged asset and is reused; js/app.js is downloaded, giving
        // bytes 8, the length of "start();". b2 then reuses both files, taking app.js from b1.
        JSObject result = install("b1");
        assertEquals(1, result.getInt("reused"));
        assertEquals(1, result.getInt("downloaded"));
        assertEquals("start();".length(), result.getLong("bytes"));
        result = install("b2");
        assertEquals(2, result.getInt("reused"));
        assertEquals(0, result.getInt("downloaded"));

        // The newer install b2 is the pending one, nothing is active yet, and the page stays
        // packaged until a switch.
        final JSObject info = call("info", "{}");
        assertEquals(NativeVersion.VALUE, info.getInt("nativeVersion"));
        assertEquals("b2", build(info.get("pending")));
        assertEquals(JSONObject.NULL, info.get("active"));
        assertFalse(info.getBoolean("installing"));
        assertEquals(PACKAGED, Host.page(bridge()));
    }

    @Test
    public void installRejectsBadInput() throws Exception {
        final String url = server.baseUrl();
        final String index = "{\"path\":\"index.html\",\"hash\":\"" + ZEROS + "\",\"size\":1}";
        // A build name starting with a dot and a version of 0 are both refused as a bad build, and
        // a non-http baseUrl is refused as a bad server.
        assertEquals("bad build", rejection("install", "{\"build\":\".b\",\"version\":1}"));
        assertEquals("bad build", rejection("install", "{\"build\":\"b\",\"version\":0}"));
        assertEquals("bad server", rejection("install", "{\"build\":\"b\",\"version\":1,\"baseUrl\":\"ftp://h\"}"));
        final String head = "{\"build\":\"b\",\"version\":1,\"baseUrl\":\"" + url + "\",\"files\":";
        assertEquals("bad files: none", rejection("install", head + "[]}"));
        assertEquals("bad files: no index.html",
                rejection("install", head + "[{\"path\":\"a.js\",\"hash\":\"" + ZEROS + "\",\"size\":1}]}"));
        assertEquals("bad files: path ../index.html", rejection("install", head + "["
                + index.replace("index.html", "../index.html") + "]}"));
        assertEquals("bad files: file index.html",
                rejection("install", head + "[" + index.replace(ZEROS, "A".repeat(64)) + "]}"));
        // A file the server lacks fails after the retries, and nothing is queued.
        assertEquals("HTTP 404 for index.html", rejection("install", head + "[" + index + "]}"));
        assertEquals(JSONObject.NULL, call("info", "{}").get("pending"));
    }

    @Test
    public void applyNowSwitchesToThePendingBundleOnTrial300msLater() throws Exception {
        // With nothing pending, applyNow resolves switched false.
        assertFalse(call("applyNow", "{}").getBoolean("switched"));
        install("b1");
        assertTrue(call("applyNow", "{}").getBoolean("switched"));
        // applyNow resolves before the page changes; only after 300 ms does the WebView load b1's
        // index.html from disk.
        assertEquals(PACKAGED, Host.page(bridge()));
        Host.waitMs(300);
        assertEquals(bundlePage("b1"), Host.page(bridge()));
        final JSObject info = call("info", "{}");
        assertEquals("b1", build(info.get("active")));
        assertTrue(info.getBoolean("trial"));
    }

    @Test
    public void readyConfirmsTheTrialStopsTheWatchdogAndCleansUp() throws Exception {
        install("b1");
        switchNow();
        // A bundle folder that no state entry names is removed by the cleanup that ready starts,
        // off the calling thread, so the test polls for up to 5 s.
        final File stray = WebUpdatePlugin.bundleDir(app.get(), "old");
        assertTrue(stray.mkdirs());
        call("ready", "{}");
        final JSObject info = call("info", "{}");
        assertEquals("b1", build(info.get("lastGood")));
        assertFalse(info.getBoolean("trial"));
        // After ready, letting the full timeout pass leaves b1 shown, since the watchdog is
        // stopped.
        Host.waitMs(WebUpdatePlugin.READY_TIMEOUT_MS);
        assertEquals(bundlePage("b1"), Host.page(bridge()));
        for (int i = 0; i < 500 && stray.exists(); i++) Thread.sleep(10);
        assertFalse(stray.exists());
        assertTrue(WebUpdatePlugin.bundleDir(app.get(), "b1").isDirectory());
    }

    @Test
    public void noReadyWithin60sRollsBackReportsItOnceAndRefusesTheBuild() throws Exception {
        install("b1");
        switchNow();
        // Without ready, the timeout rolls back to the packaged page and lists b1 as failed;
        // rolledBack is reported by the first info only, and b1 cannot be installed again.
        Host.waitMs(WebUpdatePlugin.READY_TIMEOUT_MS);
        assertEquals(PACKAGED, Host.page(bridge()));
        final JSObject info = call("info", "{}");
        assertEquals(JSONObject.NULL, info.get("active"));
        assertEquals("b1", info.getJSONArray("failed").getString(0));
        assertEquals("b1", info.getString("rolledBack"));
        assertEquals(JSONObject.NULL, call("info", "{}").get("rolledBack"));
        assertEquals("failed before", rejection("install", server.installRequest("b1", 1)));
    }

    @Test
    public void theThirdColdStartWithoutReadyRollsBackToTheLastGoodBundle() throws Exception {
        // b1 becomes active at the first restart and is confirmed by ready. b2 is then promoted at
        // the next restart and kept at the second, but the third start without ready rolls back to
        // b1.
        install("b1");
        app = Host.restart(app);
        call("ready", "{}");
        install("b2");
        app = Host.restart(app);
        app = Host.restart(app);
        assertEquals(bundlePage("b2"), Host.page(bridge()));
        app = Host.restart(app);
        assertEquals(bundlePage("b1"), Host.page(bridge()));
        final JSObject info = call("info", "{}");
        assertEquals("b1", build(info.get("active")));
        assertEquals("b2", info.getString("rolledBack"));
    }

    @Test
    public void anInstallOutlivingItsActivityFinishesBeforeTheNextOneCleansUp() throws Exception {
        // js/app.js is off the server at first, so the install waits to try it again.
        final String request = server.installRequest("b1", 1);
        // Moving app.js away makes the first install retry, and the poll waits for its staging js
        // folder to show that downloading has begun.
        final Path js = site.resolve("js/app.js");
        Files.move(js, site.resolve("held.js"));
        final PluginCall first = new PluginCall(new JSObject(request));
        bridge().callPluginMethod("WebUpdate", "install", first);
        final File staging = new File(WebUpdatePlugin.bundleDir(app.get(), ".staging-b1"), "js");
        for (int i = 0; i < 500 && !staging.isDirectory(); i++) Thread.sleep(10);
        // The restart and ready in the new activity run while the install is still in progress;
        // info shows installing true, and cleanup must leave .staging-b1 in place so the first
        // call can finish once app.js is back.
        app = Host.restart(app);
        call("ready", "{}");
        assertTrue(call("info", "{}").getBoolean("installing"));
        Files.move(site.resolve("held.js"), js);
        assertEquals(1, first.outcome().get(10, TimeUnit.SECONDS).getInt("downloaded"));
        assertEquals("b1", build(call("info", "{}").get("pending")));
    }

    @Test
    public void resetServesThePackagedPage300msLater() throws Exception {
        install("b1");
        switchNow();
        // reset, like applyNow, changes the page only after 300 ms and clears both the active
        // bundle and the trial.
        call("reset", "{}");
        Host.waitMs(300);
        assertEquals(PACKAGED, Host.page(bridge()));
        final JSObject info = call("info", "{}");
        assertEquals(JSONObject.NULL, info.get("active"));
        assertFalse(info.getBoolean("trial"));
    }

    @Test
    public void aNewApkResetsTheUpdateStateAtBoot() throws Exception {
        install("b1");
        // Raising the package's lastUpdateTime makes the app look newly installed, so the next
        // cold start drops the pending b1 and shows the packaged page.
        shadowOf(app.get().getPackageManager())
                .getInternalMutablePackageInfo(app.get().getPackageName()).lastUpdateTime += 1000;
        app = Host.restart(app);
        assertEquals(PACKAGED, Host.page(bridge()));
        assertEquals(JSONObject.NULL, call("info", "{}").get("active"));
    }
}
