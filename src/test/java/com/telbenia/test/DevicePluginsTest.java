/*
 * Exercises the Haptics, FrameRate and PowerThermal plugins through the Bridge, the way page calls
 * reach them. The device is given 60, 90 and 120 Hz modes at its own resolution plus a 144 Hz mode
 * at another resolution. Each test starts from a fresh cold start made in setUp. Haptics results
 * are read from the vibrator's shadow, FrameRate results from the window's preferred mode and
 * rate, and PowerThermal results from stateChange events, with pause and resume driven through the
 * controller. The plugins' static helpers are also checked directly with worked inputs.
 */
package com.telbenia.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Display;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {

    private ActivityController<MainActivity> app;

    @Before
    public void setUp() {
        // The modes are set before the cold start, so the display already lists them when
        // MainActivity and its plugins are created.
        Host.giveDisplayModes();
        app = Host.start();
    }

    private JSObject call(final String plugin, final String method, final String json) throws Exception {
        return Host.call(app.get().getBridge(), plugin, method, json);
    }

    private ShadowVibrator vibrator() {
        // The shadow of the default vibrator keeps the last waveform played, and gives null when
        // nothing has played.
        final Vibrator v = app.get().getSystemService(VibratorManager.class).getDefaultVibrator();
        return shadowOf(v);
    }

    // ---------- Haptics ----------

    @Test
    public void vibratePatternVibratesOncePerCall() throws Exception {
        // A given pattern [100,50,200] comes out as [0,100,50,200], with a leading zero delay; the
        // named kind "call" plays its own fixed waveform.
        assertTrue(call("Haptics", "vibratePattern", "{\"pattern\":[100,50,200]}").getBoolean("vibrated"));
        assertArrayEquals(new long[] {0, 100, 50, 200}, vibrator().getPattern());
        assertTrue(call("Haptics", "vibratePattern", "{\"kind\":\"call\"}").getBoolean("vibrated"));
        assertArrayEquals(new long[] {0, 140, 80, 140, 80, 200}, vibrator().getPattern());
    }

    @Test
    public void vibratePatternGivesFalseWithNothingToPlayOrNoVibrator() throws Exception {
        // An unknown kind and the pattern [0,0,100] both resolve with vibrated false, and the null
        // check after the loop shows nothing reached the vibrator.
        for (String json : new String[] {"{\"kind\":\"boom\"}", "{\"pattern\":[0,0,100]}"}) {
            assertFalse(json, call("Haptics", "vibratePattern", json).getBoolean("vibrated"));
        }
        assertNull(vibrator().getPattern());
        // Once the device reports no vibrator, even a known kind resolves false.
        vibrator().setHasVibrator(false);
        assertFalse(call("Haptics", "vibratePattern", "{\"kind\":\"ready\"}").getBoolean("vibrated"));
    }

    @Test
    public void toAndroidWaveformClampsSegmentsAndCapsTheirCount() {
        // A negative segment comes out as 0 and 3000 as 2000; forty segments are cut so the result
        // holds MAX_SEGMENTS plus one entries.
        assertArrayEquals(new long[] {0, 2000, 100}, HapticsPlugin.toAndroidWaveform(new long[] {-5, 3000, 100}));
        final long[] many = new long[40];
        Arrays.fill(many, 10);
        assertEquals(HapticsPlugin.MAX_SEGMENTS + 1, HapticsPlugin.toAndroidWaveform(many).length);
    }

    // ---------- FrameRate ----------

    private WindowManager.LayoutParams window() {
        return app.get().getWindow().getAttributes();
    }

    /**
     * Matches both the rate and the current physical width, so the 144 Hz mode at double width is
     * never returned; an unlisted rate fails the test.
     */
    private int modeId(final float hz) {
        for (Display.Mode mode : app.get().getDisplay().getSupportedModes()) {
            if (mode.getRefreshRate() == hz && mode.getPhysicalWidth() == app.get().getDisplay().getMode().getPhysicalWidth()) {
                return mode.getModeId();
            }
        }
        throw new AssertionError(hz);
    }

    @Test
    public void setCapsTheRefreshRateUntilPauseAndAgainOnResume() throws Exception {
        // With fps 100, the 120 Hz mode is more than 2 percent above the request (limit 102), so
        // the fastest mode within reach is 90 Hz.
        final JSObject set = call("FrameRate", "set", "{\"fps\":100}");
        assertEquals(modeId(90f), set.getInt("modeId"));
        assertEquals(90.0, set.getDouble("hz"), 0.0);
        assertEquals(modeId(90f), window().preferredDisplayModeId);
        assertEquals(90f, window().preferredRefreshRate, 0f);
        // Pausing clears both window preferences to 0, and resuming puts the saved choice back.
        app.pause();
        assertEquals(0, window().preferredDisplayModeId);
        assertEquals(0f, window().preferredRefreshRate, 0f);
        app.resume();
        assertEquals(modeId(90f), window().preferredDisplayModeId);
        // A missing or negative fps removes the cap: modeId 0 is returned and the window
        // preference goes back to 0.
        for (String json : new String[] {"{}", "{\"fps\":-5}"}) {
            assertEquals(json, 0, call("FrameRate", "set", json).getInt("modeId"));
            assertEquals(0, window().preferredDisplayModeId);
        }
    }

    @Test
    public void setPicksTheFastestModeWithin2PercentAtThisResolutionElseTheSlowest() throws Exception {
        // 89 fps allows up to 90.78 Hz, so 90 Hz is chosen; 200 picks 120 Hz because 144 Hz is at
        // another resolution; 30 allows nothing, so the slowest mode, 60 Hz, is used.
        assertEquals(modeId(90f), call("FrameRate", "set", "{\"fps\":89}").getInt("modeId"));
        assertEquals(modeId(120f), call("FrameRate", "set", "{\"fps\":200}").getInt("modeId"));
        assertEquals(modeId(60f), call("FrameRate", "set", "{\"fps\":30}").getInt("modeId"));
    }

    // ---------- PowerThermal ----------

    @Test
    public void getStateReadsThePowerManager() throws Exception {
        Host.powerSave(app.get(), true);
        Host.thermal(app.get(), PowerManager.THERMAL_STATUS_SEVERE);
        final JSObject state = call("PowerThermal", "getState", "{}");
        assertTrue(state.getBoolean("powerSave"));
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, state.getInt("thermalStatus"));
        // On this device the plugin reports its UNSUPPORTED_HEADROOM value instead of a reading.
        assertEquals(PowerThermalPlugin.UNSUPPORTED_HEADROOM, state.getDouble("headroom"), 0.0);
    }

    @Test
    public void stateChangeFollowsTheDeviceAndWhatChangedWhilePaused() throws Exception {
        final List<JSObject> events = new ArrayList<>();
        // The listener is added on the plugin directly, so each event lands in the list as soon as
        // the Host helper has idled the main looper.
        app.get().getBridge().getPlugin("PowerThermal").addListener("stateChange", events::add);
        call("PowerThermal", "getState", "{}");
        Host.powerSave(app.get(), true);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getBoolean("powerSave"));
        Host.thermal(app.get(), 3);
        assertEquals(2, events.size());
        assertEquals(3, events.get(1).getInt("thermalStatus"));

        // While paused the thermal listener is removed and changes send no events; resuming sends
        // one event with the state reached meanwhile (status 4, power save off), and a pause and
        // resume with no change sends nothing.
        app.pause();
        assertTrue(shadowOf(app.get().getSystemService(PowerManager.class)).getThermalStatusListeners().isEmpty());
        Host.thermal(app.get(), 4);
        Host.powerSave(app.get(), false);
        assertEquals(2, events.size());
        app.resume();
        assertEquals(3, events.size());
        assertEquals(4, events.get(2).getInt("thermalStatus"));
        assertFalse(events.get(2).getBoolean("powerSave"));
        app.pause().resume();
        assertEquals(3, events.size());
    }

    @Test
    public void thermalStatusAndHeadroomAreNormalised() {
        // Thermal status is clamped to 0..6, so -3 becomes 0 and 9 becomes 6. Headroom that is NaN
        // or negative becomes -1, above 2 is capped at 2, and 0.85 passes through.
        assertEquals(0, PowerThermalPlugin.normalizeThermalStatus(-3));
        assertEquals(6, PowerThermalPlugin.normalizeThermalStatus(9));
        assertEquals(4, PowerThermalPlugin.normalizeThermalStatus(4));
        assertEquals(-1.0, PowerThermalPlugin.normalizeHeadroom(Float.NaN), 0.0);
        assertEquals(-1.0, PowerThermalPlugin.normalizeHeadroom(-0.2f), 0.0);
        assertEquals(2.0, PowerThermalPlugin.normalizeHeadroom(3.1f), 0.0);
        assertEquals(0.85, PowerThermalPlugin.normalizeHeadroom(0.85f), 1e-6);
    }

    @Test
    public void headroomIsSampledAtMostEvery10Seconds() {
        // A last sample time of -1 means no sample yet. At 14_999 after 5_000, only 9_999 ms have
        // passed, so no sample is taken; at 15_000 exactly 10 s have passed, and a sample is
        // allowed.
        assertTrue(PowerThermalPlugin.shouldSampleHeadroom(0, -1));
        assertFalse(PowerThermalPlugin.shouldSampleHeadroom(14_999, 5_000));
        assertTrue(PowerThermalPlugin.shouldSampleHeadroom(15_000, 5_000));
    }
}
