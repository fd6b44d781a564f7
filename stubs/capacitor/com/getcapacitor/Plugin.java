/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * The base of every plugin: the Bridge hands itself in, then calls load and the lifecycle hooks.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    protected Bridge bridge;

    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    public Context getContext() {
        return bridge == null ? null : bridge.getContext();
    }

    public Activity getActivity() {
        return bridge == null ? null : bridge.getActivity();
    }

    public void load() {}

    protected void handleOnResume() {}

    protected void handleOnPause() {}

    protected void handleOnDestroy() {}

    /** What the page's addListener(eventName, callback) does. */
    public void addListener(final String eventName, final Consumer<JSObject> listener) {
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        }
    }

    protected void notifyListeners(final String eventName, final JSObject data) {
        final List<Consumer<JSObject>> targets;
        synchronized (listeners) {
            targets = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (final Consumer<JSObject> listener : targets) {
            listener.accept(data);
        }
    }
}
