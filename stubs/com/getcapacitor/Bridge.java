// Stand-in for Capacitor (the host program): loads plugins into the host activity, routes calls to
// their @PluginMethod methods and their events to the host, and hands on the activity's lifecycle.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {

    /** Receives every event a plugin sends, with the plugin's name. */
    public interface EventListener {
        void onEvent(String pluginName, String eventName, JSObject data);
    }

    private final BridgeActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private volatile EventListener eventListener;

    public Bridge(BridgeActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Context getContext() {
        return activity;
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    public Plugin registerPlugin(Class<? extends Plugin> type) throws Exception {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(nameOf(plugin), plugin);
        plugin.load();
        return plugin;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Calls a @PluginMethod by name; an unknown plugin or method rejects the call. */
    public void call(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin not found: " + pluginName);
            return;
        }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs on the caller's thread, whereas Capacitor runs plugin methods on its
            // own plugin thread.
            m.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("method not implemented: " + pluginName + "." + methodName);
        } catch (Exception e) {
            call.reject("call failed: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    /**
     * Events reach only the one listener set with setEventListener and never the WebView, whereas
     * Capacitor's notifyListeners hands them to listeners in the web layer.
     */
    void onEvent(Plugin plugin, String eventName, JSObject data) {
        EventListener l = eventListener;
        if (l != null) l.onEvent(nameOf(plugin), eventName, data);
    }

    public void onPause() {
        for (Plugin p : plugins.values()) p.handleOnPause();
    }

    public void onResume() {
        for (Plugin p : plugins.values()) p.handleOnResume();
    }

    public void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }

    private static String nameOf(Plugin plugin) {
        CapacitorPlugin info = plugin.getClass().getAnnotation(CapacitorPlugin.class);
        return info != null && !info.name().isEmpty() ? info.name() : plugin.getClass().getSimpleName();
    }
}
