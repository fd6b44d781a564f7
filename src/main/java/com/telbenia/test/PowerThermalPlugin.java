/*
 * Reports power-save mode, a clamped thermal status and a rate-limited thermal headroom estimate
 * to JavaScript, both on request and as stateChange events. getState and emitIfChanged both build
 * their snapshot with buildStateObject, whose readers return fixed defaults when the PowerManager
 * or the API level is missing. A power-save broadcast receiver and a thermal status listener both
 * call emitIfChanged; they are registered on load and resume and removed on pause and destroy. The
 * lock guards the headroom cache and the last-emitted fields that suppress duplicate events.
 */
package com.telbenia.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin that exposes a normalized, fail-safe power/thermal snapshot.
 * All reads are guarded and any failure yields a safe default.
 *
 * Bridge name: {@code PowerThermal}
 *
 * Methods:
 *   - getState()        -> { powerSave, thermalStatus, headroom }
 *
 * Events:
 *   - stateChange        -> { powerSave, thermalStatus, headroom } (dispatched to JS listeners)
 *
 * Thermal statuses are normalized to integers 0..6 (NONE..SHUTDOWN); devices below API 30
 * always report {@link #UNSUPPORTED_HEADROOM} (-1).
 */
@CapacitorPlugin(name = "PowerThermal")
public class PowerThermalPlugin extends Plugin {

    /** Headroom sentinel meaning "not supported / unknown". */
    static final double UNSUPPORTED_HEADROOM = -1.0;

    /** Minimum interval between headroom samples. */
    static final long HEADROOM_MIN_INTERVAL_MS = 10_000L;

    /** Forecast horizon requested from {@code PowerManager.getThermalHeadroom(seconds)}. */
    static final int HEADROOM_FORECAST_SECONDS = 10;

    /** Lowest reportable thermal status (NONE). */
    static final int THERMAL_MIN = PowerManager.THERMAL_STATUS_NONE;

    /** Highest reportable thermal status (SHUTDOWN). */
    static final int THERMAL_MAX = PowerManager.THERMAL_STATUS_SHUTDOWN;

    /**
     * Guards cachedHeadroom, lastHeadroomSampleMs and the last-emitted fields, which getState, the
     * system callbacks and resume all touch.
     */
    private final Object lock = new Object();

    /** Latest sampled headroom; returned between samples. */
    private double cachedHeadroom = UNSUPPORTED_HEADROOM;
    /** {@link SystemClock#elapsedRealtime()} of the last headroom sample, or -1 if never sampled. */
    private long lastHeadroomSampleMs = -1L;

    private BroadcastReceiver powerReceiver;
    /**
     * Held as Object and cast to PowerManager.OnThermalStatusChangedListener at each use; the
     * instance passed to remove must be the one that was added.
     */
    private Object thermalListener;
    /**
     * These flags prevent a second registration when load is followed by resume, and unregister
     * clears them even if the platform call throws.
     */
    private boolean powerReceiverRegistered = false;
    private boolean thermalListenerRegistered = false;

    /** Last emitted power/thermal state, used to suppress duplicate stateChange events. */
    private boolean hasLastEmitted = false;
    /**
     * Headroom is not remembered here, so a change in headroom alone never triggers a stateChange
     * event.
     */
    private boolean lastPowerSave = false;
    private int lastThermalStatus = THERMAL_MIN;

    /**
     * Clamps a platform thermal status into the 0..6 integer range.
     */
    static int normalizeThermalStatus(final int platformStatus) {
        // Example: -3 becomes 0, 9 becomes 6, and 4 passes through unchanged.
        if (platformStatus < THERMAL_MIN) {
            return THERMAL_MIN;
        }
        return platformStatus > THERMAL_MAX ? THERMAL_MAX : platformStatus;
    }

    /**
     * Normalizes a raw {@code getThermalHeadroom(...)} result: NaN, infinity, and negative
     * values collapse to {@link #UNSUPPORTED_HEADROOM}; valid headroom is capped at 2.0.
     */
    static double normalizeHeadroom(final float raw) {
        // Example: 0.85 stays 0.85, 3.1 becomes 2.0, and NaN or -0.2 becomes -1.
        if (Float.isNaN(raw) || Float.isInfinite(raw) || raw < 0f) {
            return UNSUPPORTED_HEADROOM;
        }
        return Math.min(2.0d, raw);
    }

    @Override
    public void load() {
        super.load();
        registerSystemListeners();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        registerSystemListeners();
        // Emits on resume only if power-save or thermal status differs from what JS last saw. This
        // covers changes made while paused, when the listeners were removed.
        emitIfChanged();
    }

    @Override
    protected void handleOnPause() {
        unregisterSystemListeners();
        super.handleOnPause();
    }

    @Override
    protected void handleOnDestroy() {
        unregisterSystemListeners();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getState(final PluginCall call) {
        final JSObject result = buildStateObject();
        // Seed the dedupe state from the snapshot handed to the caller so the next
        // system event emits only when a field differs from what JS already has.
        synchronized (lock) {
            hasLastEmitted = true;
            lastPowerSave = result.getBoolean("powerSave", Boolean.FALSE);
            lastThermalStatus = result.getInteger("thermalStatus", THERMAL_MIN);
        }
        call.resolve(result);
    }

    private PowerManager getPowerManager() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        try {
            return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean readPowerSave(final PowerManager pm) {
        if (pm == null) {
            return false;
        }
        try {
            return pm.isPowerSaveMode();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int readThermalStatus(final PowerManager pm) {
        // Below API 29 there is no thermal status API, so the status reads as NONE (0); an
        // exception reads the same way.
        if (pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return THERMAL_MIN;
        }
        try {
            return normalizeThermalStatus(pm.getCurrentThermalStatus());
        } catch (Throwable ignored) {
            return THERMAL_MIN;
        }
    }

    private double readHeadroom(final PowerManager pm) {
        if (pm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return UNSUPPORTED_HEADROOM;
        }

        // elapsedRealtime is monotonic and keeps counting during sleep, so wall-clock changes do
        // not affect the interval.
        long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            // Serve the cached sample until the sampling interval has passed.
            if (!shouldSampleHeadroom(now, lastHeadroomSampleMs)) {
                return cachedHeadroom;
            }
            // The sample time is recorded before the probe, so a probe that throws is also
            // throttled and -1 is served for the next 10 seconds.
            lastHeadroomSampleMs = now;
            try {
                cachedHeadroom = normalizeHeadroom(pm.getThermalHeadroom(HEADROOM_FORECAST_SECONDS));
            } catch (Throwable ignored) {
                cachedHeadroom = UNSUPPORTED_HEADROOM;
            }
            return cachedHeadroom;
        }
    }

    /** At most one headroom probe every {@link #HEADROOM_MIN_INTERVAL_MS}; the first sample is always allowed. */
    static boolean shouldSampleHeadroom(final long now, final long lastAttempt) {
        // Example: with the last sample at 5000 ms, a now of 14999 is refused and 15000 is
        // allowed; a last value of -1 means never sampled.
        return lastAttempt < 0L || (now - lastAttempt) >= HEADROOM_MIN_INTERVAL_MS;
    }

    /**
     * Each build reads live power-save and thermal values, while headroom may come from the cache.
     */
    private JSObject buildStateObject() {
        PowerManager pm = getPowerManager();
        JSObject out = new JSObject();
        out.put("powerSave", readPowerSave(pm));
        out.put("thermalStatus", readThermalStatus(pm));
        out.put("headroom", readHeadroom(pm));
        return out;
    }

    private void emitIfChanged() {
        // The snapshot is taken outside the lock, compared and recorded inside it, and the event
        // is sent after the lock is released.
        JSObject snapshot = buildStateObject();
        boolean shouldEmit = false;

        boolean power = snapshot.getBoolean("powerSave", Boolean.FALSE);
        int thermal = snapshot.getInteger("thermalStatus", THERMAL_MIN);

        synchronized (lock) {
            if (!hasLastEmitted || power != lastPowerSave || thermal != lastThermalStatus) {
                shouldEmit = true;
            }
            // The last-emitted fields are updated even when nothing changed, so they always match
            // the newest snapshot.
            hasLastEmitted = true;
            lastPowerSave = power;
            lastThermalStatus = thermal;
        }

        if (shouldEmit) {
            notifyListeners("stateChange", snapshot);
        }
    }

    private void registerSystemListeners() {
        Context context = getContext();
        // Without a context nothing is registered and the flags stay false, so a later resume
        // tries again.
        if (context == null) {
            return;
        }

        if (!powerReceiverRegistered) {
            if (powerReceiver == null) {
                powerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(final Context ctx, final Intent intent) {
                        emitIfChanged();
                    }
                };
            }
            try {
                IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later, registration takes an explicit export flag, and the
                    // receiver is marked as not exported.
                    context.registerReceiver(powerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(powerReceiver, filter);
                }
                powerReceiverRegistered = true;
            } catch (Throwable ignored) {
                // A failed registration leaves the flag false, so the next resume retries with the
                // same receiver instance.
                powerReceiverRegistered = false;
            }
        }

        // Thermal status listeners exist only from API 29, so on older devices only the power-save
        // receiver is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !thermalListenerRegistered) {
            PowerManager pm = getPowerManager();
            if (pm != null) {
                if (thermalListener == null) {
                    thermalListener = (PowerManager.OnThermalStatusChangedListener) status -> emitIfChanged();
                }
                try {
                    pm.addThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
                    thermalListenerRegistered = true;
                } catch (Throwable ignored) {
                    thermalListenerRegistered = false;
                }
            }
        }
    }

    private void unregisterSystemListeners() {
        Context context = getContext();
        // unregisterReceiver throws if the receiver is not registered; both the flag check and the
        // catch cover that case.
        if (powerReceiverRegistered && powerReceiver != null && context != null) {
            try {
                context.unregisterReceiver(powerReceiver);
            } catch (Throwable ignored) {
                // already unregistered or not registered; safe to ignore
            }
            powerReceiverRegistered = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && thermalListenerRegistered && thermalListener != null) {
            PowerManager pm = getPowerManager();
            if (pm != null) {
                try {
                    pm.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) thermalListener);
                } catch (Throwable ignored) {
                    // listener may already have been removed; safe to ignore during teardown
                }
            }
            // The flag is cleared even when the PowerManager is unavailable, so a later
            // registration adds the listener again.
            thermalListenerRegistered = false;
        }
    }
}
