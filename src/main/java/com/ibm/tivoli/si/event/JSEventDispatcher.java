/*
 * Sends a JSEvent to the webview by building a javascript: URL that calls a named listener on a
 * handler under window.WL.application. The URL is loaded on the UI thread. The webview is fixed at
 * construction and must not be null.
 */
package com.ibm.tivoli.si.event;

import android.app.Activity;
import android.util.Log;

import org.apache.cordova.CordovaWebView;

/**
 * Sends {@link JSEvent}s to a JS handler living in the webview.
 */
public class JSEventDispatcher {
	
	public static String TAG = "JSEvent";
	
	private CordovaWebView webView;
	private String javascriptPrefix = "javascript:";
	private String application = "window.WL.application";

	public JSEventDispatcher(CordovaWebView webView) {
		if (webView == null) {
			throw new IllegalArgumentException("CordovaWebView cannot be null");
		}
		this.webView = webView;
	}

	/**
	 * The webview's context is cast to Activity to reach runOnUiThread, so it must be an Activity;
	 * the command is built only when the posted runnable runs.
	 */
	public void sendEvent(final JSEvent event, final String handler, final String listener) {
		Log.d(TAG, "Sending event: " + event.getData().toString() + " to webview: " + webView);
		((Activity) this.webView.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(buildCommand(event, handler, listener));
			}
		});
	}

	/**
	 * For handler "h", listener "onX" and data {"type":"t"}, this yields javascript:
	 * window.WL.application['h'].onX({"type":"t"}), with a space after the prefix.
	 */
	private String buildCommand(final JSEvent event, final String handler, final String listener) {
		return this.javascriptPrefix + " " + this.application + "['" + handler +"']." + listener
				+ "(" + event.getData().toString() + ")";
	}

	/**
	 * @return the webView
	 */
	public CordovaWebView getWebView() {
		return webView;
	}
}
