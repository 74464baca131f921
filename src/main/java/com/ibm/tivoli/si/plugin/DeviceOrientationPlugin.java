/*
 * Cordova plugin that reports the screen orientation as P or L, once straight away and then on
 * every configuration change, through a callback that is kept open. A SCREEN_ORIENTATION request
 * registers a broadcast receiver on the activity. The receiver and the callback are stored in
 * fields, so a later request or onDestroy can unregister the old receiver first.
 */
package com.ibm.tivoli.si.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceOrientationPlugin extends CordovaPlugin
{
	private static final String	ACTION_SCREEN_ORIENTATION	= "SCREEN_ORIENTATION";
	private static final String	RESULT_ORIENTATION_LANDSCAPE = "L";
	private static final String	RESULT_ORIENTATION_PORTRAIT = "P";	
	
	private CallbackContext orientationCallbackContext		= null;
	private BroadcastReceiver broadcastReceiver = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext orientationCallbackContext) throws JSONException
	{
		// Any other action returns false and leaves the callback unanswered.
		boolean result = false;
		if(ACTION_SCREEN_ORIENTATION.equals(action))
		{
			// Each call replaces the callback and the receiver, so one update goes to the newest
			// callback.
			this.orientationCallbackContext = orientationCallbackContext;
			// Removing the previous receiver before creating a new one keeps a single
			// registration, so repeated requests don't multiply the updates.
			unregisterOrientationReceiver();
			result = true;
			IntentFilter filter = new IntentFilter("android.intent.action.CONFIGURATION_CHANGED");
			broadcastReceiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					if ("android.intent.action.CONFIGURATION_CHANGED".equals(intent.getAction()))
					{
						handleOrientation();
					}
				}
			};
			cordova.getActivity().registerReceiver(broadcastReceiver, filter);
			// Sends the current orientation at once instead of waiting for the first change.
			handleOrientation();
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		unregisterOrientationReceiver();
	}

	private void unregisterOrientationReceiver() {
		if (broadcastReceiver != null) {
			cordova.getActivity().unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	private void handleOrientation(){
		int orientation = this.cordova.getActivity().getResources().getConfiguration().orientation;
		// Other orientation values, such as undefined or square, send nothing.
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			sendUpdate(RESULT_ORIENTATION_PORTRAIT, PluginResult.Status.OK);
		}else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
			sendUpdate(RESULT_ORIENTATION_LANDSCAPE, PluginResult.Status.OK);
		}
	}

	private void sendUpdate(String orientation, PluginResult.Status status){
		if(orientationCallbackContext != null) {
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					orientation);
			// Keeping the callback lets later sendUpdate calls reach the same JavaScript callback;
			// without it, only the first orientation would arrive.
			result.setKeepCallback(true);
			orientationCallbackContext.sendPluginResult(result);
		}
	}
}
