// Stand-in for Capacitor (the host program): a JSONArray built from JSON text or a collection.
package com.getcapacitor;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {

    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }

    public JSArray(Collection<?> values) {
        super(values);
    }
}
