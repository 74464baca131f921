/*
 * Cordova plugin that reports two screen properties of the host activity as strings: a layout size
 * bucket and a density bucket. execute answers through the callback before it returns, and for any
 * other action it returns false without answering the callback.
 */
package com.ibm.tivoli.si.plugin;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceEnvPlugin extends CordovaPlugin
{

	private static final String ACTION_SCREENLAYOUT_SIZE = "SCREENLAYOUT_SIZE";
    private static final String ACTION_SCREEN_DENSITY = "SCREEN_DENSITY";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean result = true;
        if( ACTION_SCREENLAYOUT_SIZE.equals(action))
        {
            String layout = getLayout();
            callbackContext.success(layout);
        }
        else if( ACTION_SCREEN_DENSITY.equals(action))
        {
            String density = getScreenDensity();
            callbackContext.success(density);
        }
        else
        {
            result = false;
        }
        return result;
    }

	private String getLayout()
	{
		String result = "small"; // Default value
		// Masking keeps only the size bits of screenLayout and drops the other layout flags packed
		// into the same int.
		int size = this.cordova.getActivity().getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
		
		// SCREENLAYOUT_SIZE_NORMAL is reported as medium, and any unmatched value, such as an
		// undefined size, keeps the small default.
		switch (size)
		{
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			result = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			result = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			result = "medium";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			result = "xlarge";
			break;
		}
		return result;
	}

    private String getScreenDensity() {
        String result = "mdpi"; // Default value
        // Only exact bucket values match; in-between densities such as tvdpi, and DENSITY_MEDIUM
        // itself, all fall through to the mdpi default.
        switch (this.cordova.getActivity().getResources().getDisplayMetrics().densityDpi)
        {
        case DisplayMetrics.DENSITY_LOW:
            result = "ldpi";
            break;
        case DisplayMetrics.DENSITY_HIGH:
            result = "hdpi";
            break;
        case DisplayMetrics.DENSITY_XHIGH:
            result = "xhdpi";
            break;
        case DisplayMetrics.DENSITY_XXHIGH:
            result = "xxhdpi";
            break;
        case DisplayMetrics.DENSITY_XXXHIGH:
            result = "xxxhdpi";
            break;
        }
        return result;
    }


}
