/*
 * Stand-in for Capacitor's Android runtime, written for this project: not the real library.
 * A JSON array passed between the page and a plugin.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
        super();
    }

    public JSArray(final String json) throws JSONException {
        super(json);
    }
}
