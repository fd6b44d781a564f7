/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * A JSON object passed between the page and a plugin; put never throws and returns this object.
 */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {
        super();
    }

    public JSObject(final String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(final String key, final boolean value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final int value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final long value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final double value) {
        return putSafe(key, value);
    }

    @Override
    public JSObject put(final String key, final Object value) {
        return putSafe(key, value);
    }

    private JSObject putSafe(final String key, final Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // A null key or a non-finite number is left out, as a page could not read it anyway.
        }
        return this;
    }

    public String getString(final String key, final String defaultValue) {
        final Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(final String key, final Boolean defaultValue) {
        final Object value = opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInteger(final String key, final Integer defaultValue) {
        final Object value = opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
