// Stand-in for Capacitor (the host program): the base class of a plugin, as the bridge sees it.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {

    protected Bridge bridge;

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    /** The host activity, a LifecycleOwner as Capacitor's is. */
    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.onEvent(this, eventName, data);
    }

    /** GRANTED when every Android permission under the alias is granted. */
    public PermissionState getPermissionState(String alias) {
        CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        if (info == null) return PermissionState.DENIED;
        for (Permission p : info.permissions()) {
            if (!p.alias().equals(alias)) continue;
            for (String s : p.strings()) {
                if (getContext().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    // Never answers PROMPT: a permission not yet asked for counts as DENIED here,
                    // whereas Capacitor gives PROMPT.
                    return PermissionState.DENIED;
                }
            }
            return PermissionState.GRANTED;
        }
        return PermissionState.DENIED;
    }

    /** The host answers at once with the permissions' current state: the callback runs with the call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            // No system dialog is shown and nothing is asked of the user, unlike Capacitor.
            Method m = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            m.setAccessible(true);
            m.invoke(this, call);
        } catch (Exception e) {
            call.reject("permission callback failed: " + e);
        }
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }
}
