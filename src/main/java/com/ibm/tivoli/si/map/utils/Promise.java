/*
 * Holds a single result that may arrive before or after a Cordova callback is attached, and passes
 * it to MapPlugin.resolveCallback once both are present. resolve and setCallback can run in either
 * order; whichever runs second sends the result.
 */
package com.ibm.tivoli.si.map.utils;

import com.ibm.tivoli.si.plugin.MapPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

public class Promise<T> {
    public static final String TAG = Promise.class.getSimpleName();
    private T t;
    private boolean resolved;
    private CallbackContext callback;
    private JSONObject cache;

    public void resolve(T result) {
        resolved = true;
        t = result;
        if (callback != null) {
            MapPlugin.resolveCallback(get(), callback, cache);
        }
    }

    public void resolve(T result, JSONObject cache) {
        resolved = true;
        t = result;
        if (callback != null) {
            MapPlugin.resolveCallback(get(), callback, cache);
        }
    }

    public void setCallback(CallbackContext callback, JSONObject cache) {
        this.callback = callback;
        this.cache = cache;
        if (isDone()) {
            MapPlugin.resolveCallback(get(), callback, cache);
        }
    }


    /**
     * Returns null until resolve has run, so a resolved null result and an unresolved promise look
     * the same here; only isDone tells them apart.
     */
    public T get() {
        return isDone() ? t : null;
    }

    public boolean isDone() {
        return resolved;
    }
}
