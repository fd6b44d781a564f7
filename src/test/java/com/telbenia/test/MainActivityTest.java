/*
 * Checks a cold start through Host. All four plugins must be registered with the activity as their
 * context, and the packaged page must be shown. A bundle installed from a local UpdateServer then
 * becomes the page at the next cold start, where info reports it as active and on trial.
 */
package com.telbenia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourPluginsAndShowsTheSavedBundleAtTheNextStart() throws Exception {
        ActivityController<MainActivity> app = Host.start();
        Bridge bridge = app.get().getBridge();
        for (String name : new String[] {"WebUpdate", "Haptics", "FrameRate", "PowerThermal"}) {
            // A plugin missing from the Bridge makes getPlugin give null, so the test fails there
            // as well.
            assertSame(app.get(), bridge.getPlugin(name).getContext());
        }
        assertEquals("file:///android_asset/public/index.html", Host.page(bridge));
        assertNotNull(app.get().getAssets().open("public/index.html"));

        // An installed bundle is saved as the start path, and the next cold start shows it on trial.
        final Path site = Files.createTempDirectory("site");
        Files.write(site.resolve("index.html"), "<p>b1</p>".getBytes());
        // Port 0 leaves the port choice to the server, and the finally block stops it even if the
        // install rejects.
        final UpdateServer server = new UpdateServer(site, 0);
        try {
            Host.call(bridge, "WebUpdate", "install", server.installRequest("b1", 1));
        } finally {
            server.stop();
        }
        // The restart is a full pause, stop and destroy followed by a new cold start, so the page
        // comes from the start path saved by install.
        app = Host.restart(app);
        bridge = app.get().getBridge();
        assertTrue(Host.page(bridge).endsWith("/files/webupdate/b1/index.html"));
        final JSObject info = Host.call(bridge, "WebUpdate", "info", "{}");
        assertEquals("b1", info.getJSONObject("active").getString("build"));
        assertTrue(info.getBoolean("trial"));
    }
}
