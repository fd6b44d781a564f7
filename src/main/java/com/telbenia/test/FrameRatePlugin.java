/*
 * Sets the activity window's preferred display mode to the supported mode whose refresh rate best
 * fits a cap sent from JavaScript. set stores the cap in wanted and calls apply on the UI thread.
 * apply picks a mode through pickMode and writes it into the window attributes. The lifecycle
 * hooks reuse apply: pausing writes a zero preference but leaves wanted intact, so resuming
 * restores the last cap.
 */
package com.telbenia.test;

import android.app.Activity;
import android.os.Build;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Requests the display mode with the highest refresh rate at or below the requested cap.
 * The request is re-applied from {@link #handleOnResume()} and cleared on pause.
 */
@CapacitorPlugin(name = "FrameRate")
public class FrameRatePlugin extends Plugin {

    /** Last requested cap; re-applied on resume. 0 = no preference. */
    private int wanted = 0;

    @PluginMethod
    public void set(final PluginCall call) {
        // A missing fps reads as 0 and a negative one is clamped to 0 below; either way the
        // preference is cleared and the call resolves with modeId 0 and hz 0.
        final int fps = call.getInt("fps", 0);
        final Activity activity = getActivity();
        // Window attributes are changed and wanted is written only on the UI thread, the same
        // thread the lifecycle hooks run on.
        activity.runOnUiThread(() -> {
            wanted = Math.max(0, fps);
            final Display.Mode applied = apply(activity, wanted);
            final JSObject out = new JSObject();
            out.put("modeId", applied != null ? applied.getModeId() : 0);
            out.put("hz",     applied != null ? applied.getRefreshRate() : 0.0d);
            call.resolve(out);
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // A zero cap is skipped because pause has already cleared the preference.
        if (wanted > 0) {
            apply(getActivity(), wanted);
        }
    }

    @Override
    protected void handleOnPause() {
        // Clear the preferred mode while the activity is paused.
        super.handleOnPause();
        apply(getActivity(), 0);
    }

    /** Apply the requested cap to the activity window; returns the resolved mode (or null). */
    private static Display.Mode apply(final Activity activity, final int fps) {
        if (activity == null) return null;
        final Window window = activity.getWindow();
        final Display display = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ? activity.getDisplay()
            : window.getWindowManager().getDefaultDisplay();
        if (display == null) return null;

        // With no cap, wantedId and wantedHz below become 0, which clears both preferences.
        final Display.Mode applied = fps > 0 ? pickMode(display, fps) : null;
        final WindowManager.LayoutParams params = window.getAttributes();
        final int wantedId = applied == null ? 0 : applied.getModeId();
        final float wantedHz = applied == null ? 0f : applied.getRefreshRate();
        // The attributes are written only when either value differs, so repeated calls with the
        // same result leave the window untouched.
        if (params.preferredDisplayModeId != wantedId || params.preferredRefreshRate != wantedHz) {
            params.preferredDisplayModeId = wantedId;
            params.preferredRefreshRate = wantedHz;
            window.setAttributes(params);
        }
        return applied;
    }

    /**
     * Among modes with the current resolution, picks the fastest one at or below the cap
     * (with 2% tolerance); falls back to the slowest mode if none qualifies.
     */
    private static Display.Mode pickMode(final Display display, final int fps) {
        final Display.Mode current = display.getMode();
        Display.Mode slowest = null;
        Display.Mode bestAtOrBelow = null;
        for (final Display.Mode mode : display.getSupportedModes()) {
            // Only modes with the current physical resolution are considered, so a cap never
            // changes the screen size.
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
                continue;
            }
            // slowest is the fallback when every mode is above the cap.
            if (slowest == null || mode.getRefreshRate() < slowest.getRefreshRate()) {
                slowest = mode;
            }
            // The 2% tolerance lets near-nominal rates pass. With a cap of 60 the limit is 61.2
            // Hz, so a 60.0001 Hz mode qualifies and a 90 Hz one does not; among the modes that
            // qualify, the fastest wins.
            if (mode.getRefreshRate() <= fps * 1.02f
                && (bestAtOrBelow == null || mode.getRefreshRate() > bestAtOrBelow.getRefreshRate())) {
                bestAtOrBelow = mode;
            }
        }
        return bestAtOrBelow != null ? bestAtOrBelow : slowest;
    }
}
