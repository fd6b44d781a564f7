/*
 * The host's part under Robolectric, shared by Launch and the tests: the stand-in device, a cold
 * start of MainActivity, and the page's calls through the Bridge.
 */
package com.telbenia.test;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

final class Host {

    private Host() {}

    /** 60, 90 and 120 Hz at the display's resolution, and 144 Hz at another one. */
    static void giveDisplayModes() {
        final Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        final int w = current.getPhysicalWidth();
        final int h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(current.getModeId(), w, h, 60f),
                new Display.Mode(current.getModeId() + 1, w, h, 90f),
                new Display.Mode(current.getModeId() + 2, w, h, 120f),
                new Display.Mode(current.getModeId() + 3, w * 2, h * 2, 144f));
    }

    /** A cold start: Android creates and resumes MainActivity. */
    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A new cold start of MainActivity on the same app data. */
    static ActivityController<MainActivity> restart(final ActivityController<MainActivity> app) {
        app.pause().stop().destroy();
        return start();
    }

    /** A page call; waits for calls that resolve later and throws a rejection as its message. */
    static JSObject call(final Bridge bridge, final String plugin, final String method, final String json)
            throws Exception {
        final PluginCall call = new PluginCall(new JSObject(json));
        bridge.callPluginMethod(plugin, method, call);
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!call.outcome().isDone() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return call.outcome().get(1, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void waitMs(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Android switches power-save mode and broadcasts the change. */
    static void powerSave(final Context context, final boolean on) {
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        context.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's thermal status changes; Android tells the listeners. */
    static void thermal(final Context context, final int status) {
        shadowOf(context.getSystemService(PowerManager.class)).setCurrentThermalStatus(status);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page that the WebView shows. */
    static String page(final Bridge bridge) {
        return shadowOf(bridge.getWebView()).getLastLoadedUrl();
    }
}
