// Stand-in for Capacitor (the host program): one call from the web layer, with its data and its
// answer. Getters return the default when a key is missing or of another type; the call is
// settled once, by the first resolve or reject.
package com.getcapacitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    /** Where the answer goes: result on resolve, error on reject (the other one null). */
    public interface Listener {
        void settled(PluginCall call, JSObject result, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Listener listener;
    private final AtomicBoolean settled = new AtomicBoolean();

    public PluginCall(String methodName, JSObject data, Listener listener) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
        this.listener = listener;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String name) {
        return getBoolean(name, null);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object v = data.opt(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Integer ? (Integer) v : defaultValue;
    }

    public Long getLong(String name) {
        Object v = data.opt(name);
        return v instanceof Long || v instanceof Integer ? ((Number) v).longValue() : null;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
    }

    public JSArray getArray(String name) {
        Object v = data.opt(name);
        if (!(v instanceof JSONArray)) return null;
        try {
            return new JSArray(v.toString());
        } catch (Exception e) {
            return null;
        }
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        Object v = data.opt(name);
        if (!(v instanceof JSONObject)) return defaultValue;
        try {
            return JSObject.fromJSONObject((JSONObject) v);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // A second resolve is always dropped, whereas Capacitor sends every resolve of a call kept
        // alive with setKeepAlive.
        if (settled.compareAndSet(false, true)) listener.settled(this, result, null);
    }

    public void reject(String message) {
        if (settled.compareAndSet(false, true)) listener.settled(this, null, message);
    }
}
