/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * One call from the page: its data in, and one outcome (resolve or reject) back, from any thread.
 */
package com.getcapacitor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {

    private final JSObject data;
    private final CompletableFuture<JSObject> outcome = new CompletableFuture<>();

    public PluginCall(final JSObject data) {
        this.data = data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(final String name, final String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Integer getInt(final String name, final Integer defaultValue) {
        final Object value = data.opt(name);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    /** The array under name, or null when there is none. */
    public JSArray getArray(final String name) {
        final Object value = data.opt(name);
        try {
            return value instanceof JSONArray ? new JSArray(value.toString()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(final JSObject result) {
        outcome.complete(result);
    }

    public void reject(final String message) {
        outcome.completeExceptionally(new Exception(message));
    }

    /** What the caller waits on: the resolved data, or the rejection as the failure's cause. */
    public Future<JSObject> outcome() {
        return outcome;
    }
}
