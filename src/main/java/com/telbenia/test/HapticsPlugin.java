/*
 * Turns a vibration request from JavaScript into a single system vibration and reports whether one
 * was queued. vibratePattern reads the client pattern through extractPattern. resolveWaveform
 * swaps in a built-in pattern for the named kind only when no pattern was sent. toAndroidWaveform
 * clamps the pattern and reshapes it into Android's off/on layout, and triggerVibration sends it
 * through VibratorManager or the older Vibrator depending on the API level. Every failure ends in
 * vibrated false rather than a rejected call.
 */
package com.telbenia.test;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that forwards a haptic pattern to the Android system vibrator.
 * The client supplies an on/off pattern, or a named kind used as a fallback.
 */
@CapacitorPlugin(name = "Haptics")
public class HapticsPlugin extends Plugin {

    private static final String TAG = "Haptics";

    /** Maximum on/off segments accepted from a client pattern. */
    static final int MAX_SEGMENTS = 32;

    /** Per-segment duration cap in milliseconds, applied before system dispatch. */
    static final long MAX_SEGMENT_MS = 2000;

    @PluginMethod
    public void vibratePattern(PluginCall call) {
        // kind is consulted only when the pattern array is absent or empty.
        final String kind = call.getString("kind", null);
        final long[] pattern = resolveWaveform(
                extractPattern(call.getArray("pattern")),
                kind);
        // The call always resolves; vibrated stays false when no waveform survives validation, the
        // context is missing or dispatch fails.
        boolean vibrated = false;
        if (pattern != null) {
            Context context = getContext();
            if (context != null) {
                vibrated = triggerVibration(context, pattern);
            }
        }
        JSObject ret = new JSObject();
        ret.put("vibrated", vibrated);
        call.resolve(ret);
    }

    private static long[] extractPattern(JSArray array) {
        // Null or empty input returns null so that the kind fallback can take over.
        if (array == null || array.length() == 0) {
            return null;
        }
        // Entries past MAX_SEGMENTS are dropped, so a 40-entry array keeps only its first 32.
        int length = Math.min(array.length(), MAX_SEGMENTS);
        long[] out = new long[length];
        for (int i = 0; i < length; i++) {
            // Missing or non-numeric entries come back as NaN and are stored as 0. Finite values
            // are rounded to whole milliseconds, so 12.6 becomes 13, and out-of-range values are
            // left for toAndroidWaveform to clamp.
            double value = array.optDouble(i, Double.NaN);
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                out[i] = 0L;
            } else {
                out[i] = Math.round(value);
            }
        }
        return out;
    }

    /**
     * Built-in fallback patterns used only when the client omits an explicit pattern.
     */
    static long[] defaultPatternForKind(final String kind) {
        if (kind == null) {
            return null;
        }
        // An unknown kind returns null, which makes resolveWaveform return null, so no vibration
        // occurs.
        switch (kind) {
            // ready: one short cue
            case "ready": return new long[] {45};
            // call: three pulses
            case "call": return new long[] {140, 80, 140, 80, 200};
            // nudge: two pulses
            case "nudge": return new long[] {120, 70, 180};
            default: return null;
        }
    }

    /**
     * Uses the given pattern if non-empty, otherwise the default for {@code kind}, and converts
     * it to an Android waveform.
     *
     * @return a valid waveform array, or null to signal no vibration should occur
     */
    static long[] resolveWaveform(final long[] pattern, final String kind) {
        // A non-empty pattern whose on segments are all zero yields null here and does not fall
        // back to the kind's default.
        return (pattern != null && pattern.length > 0)
                ? toAndroidWaveform(pattern)
                : toAndroidWaveform(defaultPatternForKind(kind));
    }

    /**
     * Validates and normalizes an on/off pattern for Android. Segments are clamped to
     * 0..{@link #MAX_SEGMENT_MS}. Android treats the first segment as an off delay, so a positive
     * leading duration receives an explicit zero-length off segment. Returns null when no
     * segment would vibrate.
     */
    static long[] toAndroidWaveform(final long[] pattern) {
        if (pattern == null || pattern.length == 0) {
            return null;
        }
        // The cap is applied again because this method can be called without extractPattern; after
        // the possible leading zero, the result holds at most 33 entries.
        int length = Math.min(pattern.length, MAX_SEGMENTS);
        long[] sanitized = new long[length];
        for (int i = 0; i < length; i++) {
            long segment = pattern[i];
            // Example: {-5, 3000, 100} clamps to {0, 2000, 100}.
            if (segment < 0L) {
                sanitized[i] = 0L;
            } else if (segment > MAX_SEGMENT_MS) {
                sanitized[i] = MAX_SEGMENT_MS;
            } else {
                sanitized[i] = segment;
            }
        }

        // Example: kind ready gives {45}, which becomes {0, 45}, meaning no initial delay and then
        // 45 ms on. A pattern that already starts at 0 is kept as is, so its first value stays an
        // off delay.
        if (sanitized[0] > 0L) {
            long[] normalized = new long[sanitized.length + 1];
            normalized[0] = 0L;
            System.arraycopy(sanitized, 0, normalized, 1, sanitized.length);
            sanitized = normalized;
        }

        boolean hasOn = false;
        // After the shift, odd indices are the on segments; {0, 0, 100} has only a zero on segment
        // and returns null.
        for (int i = 1; i < sanitized.length; i += 2) {
            if (sanitized[i] > 0L) {
                hasOn = true;
                break;
            }
        }
        return hasOn ? sanitized : null;
    }

    /**
     * Dispatches the waveform to the Android vibrator. Uses {@link VibratorManager} on API 31+
     * and the legacy {@link Vibrator} on older runtimes. Never throws to the caller.
     *
     * @return true only when a vibration effect was queued on an available vibrator
     */
    private static boolean triggerVibration(final Context context, final long[] waveform) {
        try {
            // SecurityException is caught before the broader RuntimeException because it is a
            // subclass, and this order keeps its own log message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return triggerApi31Plus(context, waveform);
            }
            return triggerLegacy(context, waveform);
        } catch (SecurityException e) {
            Log.w(TAG, "vibration permission denied safely", e);
            return false;
        } catch (RuntimeException e) {
            Log.w(TAG, "vibration failed safely", e);
            return false;
        }
    }

    private static boolean triggerApi31Plus(final Context context, final long[] waveform) {
        // Repeats the level check so the method returns false if it is reached on an older
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        VibratorManager manager =
                (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        if (manager == null) {
            return false;
        }
        Vibrator vibrator = manager.getDefaultVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        // A repeat index of -1 plays the waveform once.
        VibrationEffect effect = VibrationEffect.createWaveform(waveform, -1);
        // From API 33 the vibrator accepts VibrationAttributes directly; on API 31 and 32 the
        // effect is wrapped as a CombinedVibration and sent through the manager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(
                    VibrationAttributes.USAGE_NOTIFICATION));
        } else {
            VibrationAttributes attrs = new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                    .build();
            manager.vibrate(CombinedVibration.createParallel(effect), attrs);
        }
        return true;
    }

    private static boolean triggerLegacy(final Context context, final long[] waveform) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Before API 26 there is no VibrationEffect, so the raw array goes to the deprecated
        // overload with the same play-once index.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(waveform, -1), attrs);
        } else {
            @SuppressWarnings("deprecation")
            Vibrator legacy = vibrator;
            legacy.vibrate(waveform, -1, attrs);
        }
        return true;
    }
}
