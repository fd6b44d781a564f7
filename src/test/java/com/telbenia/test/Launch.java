/*
 * Runs the app on Robolectric's stand-in device: mvn test -Dtest=Launch -Dcalls=FILE.
 * Starts MainActivity, prints the page it shows, then runs FILE line by line (see README.md).
 * Not a test: the plain test command leaves it out.
 */
package com.telbenia.test;

import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    private ActivityController<MainActivity> app;
    /**
     * The last page printed; it starts as null, so the first showPage always prints.
     */
    private String shown;

    @Test
    public void run() throws Exception {
        Host.giveDisplayModes();
        app = Host.start();
        showPage();
        // The script path comes from the calls system property. Blank lines and lines starting
        // with # are skipped, each step is echoed, a failing step is printed without stopping the
        // run, and the page is printed only when it changed.
        for (final String raw : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            final String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                step(line);
            } catch (Exception e) {
                System.out.println("  error: " + e);
            }
            showPage();
        }
    }

    private void step(final String line) throws Exception {
        // The first word picks the command and everything after the first run of whitespace is its
        // argument, which may be empty.
        final String[] parts = line.split("\\s+", 2);
        final String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "pause": app.pause(); return;
            case "resume": app.resume(); return;
            case "restart": app = Host.restart(app); return;
            case "wait": Host.waitMs(Long.parseLong(arg)); return;
            case "powerSave": Host.powerSave(app.get(), arg.equals("on")); return;
            case "thermal": Host.thermal(app.get(), Integer.parseInt(arg)); return;
            default:
        }
        // Any other word is read as Plugin.method; a word with no dot makes substring throw, which
        // run prints as an error.
        final int dot = parts[0].indexOf('.');
        final String plugin = parts[0].substring(0, dot);
        final String method = parts[0].substring(dot + 1);
        final String json = arg.isEmpty() ? "{}" : arg;
        // addListener is handled here, not sent as a call, and each later event is printed as it
        // arrives.
        if (method.equals("addListener")) {
            final String event = new JSObject(json).getString("eventName");
            app.get().getBridge().getPlugin(plugin).addListener(event,
                    data -> System.out.println("  event " + plugin + "." + event + " " + data));
            return;
        }
        try {
            // Rejections are printed here, so a rejected call never reaches the error line in run.
            System.out.println("  " + Host.call(app.get().getBridge(), plugin, method, json));
        } catch (Exception e) {
            System.out.println("  rejected: " + e.getMessage());
        }
    }

    private void showPage() {
        final String page = Host.page(app.get().getBridge());
        if (!page.equals(shown)) System.out.println("  page: " + page);
        shown = page;
    }
}
