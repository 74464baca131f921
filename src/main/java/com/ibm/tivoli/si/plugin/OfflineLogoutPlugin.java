/*
 * Handles one Cordova action, logout, which removes every WebView cookie and then reports success.
 * Any other action returns false, so Cordova treats it as not handled.
 */
package com.ibm.tivoli.si.plugin;

import android.util.Log;
import android.webkit.CookieManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that clears the WebView cookies on logout.
 */
public class OfflineLogoutPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        try {
            if (action.equals("logout")) {
                logout(callbackContext);
                return true;
            }
        } catch (JSONException e) {
            callbackContext.error("Failed to parse parameters");
        }

        // Returning false makes Cordova answer the JavaScript caller with an invalid-action
        // result.
        return false;
    }

    /**
     * Clean up cookies
     * @param callback
     * @throws JSONException 
     */
	private void logout(CallbackContext callback) throws JSONException {
		Log.d("OfflineLogoutPlugin", "About to clean up cookies - has cookies? answer: " + CookieManager.getInstance().hasCookies());
		// This clears cookies for every host in the app's shared WebView cookie store. The log
		// lines before and after show whether any cookies were present and whether any remain.
		CookieManager.getInstance().removeAllCookie();
		Log.d("OfflineLogoutPlugin", "Done - has cookies? answer: " + CookieManager.getInstance().hasCookies());
		callback.success();
	}

}
