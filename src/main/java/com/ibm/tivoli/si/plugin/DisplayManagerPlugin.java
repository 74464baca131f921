/*
 * Cordova plugin that turns the activity window's keep-screen-on flag on or off. Both changes are
 * posted to the UI thread, so execute reports success before the flag actually changes. Any
 * exception thrown while dispatching becomes an error callback with the exception's message.
 */
package com.ibm.tivoli.si.plugin;

import android.util.Log;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DisplayManagerPlugin extends CordovaPlugin{
	
	private static final String ACTION_DISPLAY_ALIVE = "keepDisplayAlive";
    private static final String RESTORE_SLEEP_CONFIG	= "restoreSleepConfig";
	
	public void keepDisplayAlive(){
		cordova.getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				// The window flag is changed inside the posted Runnable, because window changes
				// belong on the UI thread.
				cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d("Display Manager Plugin", "SCREEN ON FALG to true");
			}
			
		});
		
	}

	public void restoreSleepConfig(){
		cordova.getActivity().runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				// Clearing the flag lets the system's normal screen timeout apply again.
				cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				Log.d("Display Manager Plugin", "SCREEN ON FALG to false");
			}

		});

	}
	
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException
	{
		try{
			Log.d("Display Manager Plugin", "Action" + action);
			if(ACTION_DISPLAY_ALIVE.equals(action)){
				this.keepDisplayAlive();
				callbackContext.success("keepDisplayAlive");
				return true;
			}
			else if(RESTORE_SLEEP_CONFIG.equals(action)){
				this.restoreSleepConfig();
				callbackContext.success("restoreSleepConfig");
				return true;
			}
			else{
				// Unknown actions get an error and a false return.
				callbackContext.error("invalid action");
				return false;
			}
		}
		catch(Exception e){
			 callbackContext.error(e.getMessage());
			 return false;
		}
		
		
	}
	 
	
}
