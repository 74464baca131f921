package com.ibm.tivoli.si.plugin;

import android.content.Context;
import android.util.Log;

import com.esri.android.map.MapView;
import com.esri.android.runtime.ArcGISRuntime;
import com.ibm.tivoli.si.map.AbstractMap;
import com.ibm.tivoli.si.map.EsriMap;
import com.ibm.tivoli.si.map.MapUIManager;
import com.ibm.tivoli.si.map.MapUIManagerRegistry;
import com.ibm.tivoli.si.map.exception.NativeException;
import com.ibm.tivoli.si.map.utils.JsonUtils;
import com.ibm.tivoli.si.map.utils.Promise;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This phonegap plugin allows JS to run native map SDK code.
 */
public class MapPlugin extends CordovaPlugin {

	public static String TAG = MapPlugin.class.getSimpleName();

	/**
	 * Maps each primitive type to its box class. Arguments read from JSON are always objects, and
	 * isInstance on a primitive class is always false, so matching needs the box class.
	 */
	public static final Map<Class<?>, Class<?>> wrapperClasses = new HashMap<Class<?>, Class<?>>();
	
	public static final String ANYWHERE_CLIENT_ID_FROM_ESRI = "YOUR_ARCGIS_CLIENT_ID";

	static {
		wrapperClasses.put(boolean.class, Boolean.class);
		wrapperClasses.put(byte.class, Byte.class);
		wrapperClasses.put(short.class, Short.class);
		wrapperClasses.put(char.class, Character.class);
		wrapperClasses.put(int.class, Integer.class);
		wrapperClasses.put(long.class, Long.class);
		wrapperClasses.put(float.class, Float.class);
		wrapperClasses.put(double.class, Double.class);
	}

	/**
     * Executes the request.
     *
     * @param action The action to execute.
     * @param args The exec() arguments.
     * @return Whether the action was valid.
     */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Actions have the form "mapType:method"; for example "esri:showMap" splits into "esri"
		// and "showMap". Anything without a colon is rejected, and parts after the second are
		// ignored.
		String[] sep = action.split(":");
	    if (sep.length <= 1) {
	    	Log.d(TAG, "Receiving an invalid action: " + action);
	    	return false;
	    }
        String mapType = sep[0];
        String method = sep[1];
        Log.d(TAG, "Receiving cordova request " + action);
        // Arguments are logged for every method except sendMapProperties.
        if (!method.equalsIgnoreCase("sendMapProperties")) {
        	Log.d(TAG, "Receiving cordova request " + args.toString());
        }
        Log.d(TAG, "maptype is: " + mapType);
        Log.d(TAG, "method is: " + method);
        
        // first handle pre-instantiation situations
        MapUIManager mapUIManager = MapUIManagerRegistry.getInstance().getMapUIManager();
        // Fractional densities such as 1.5 and 0.75 are kept; each scaled margin is then truncated.
        float density = cordova.getActivity().getResources().getDisplayMetrics().density;
        if (method.equals("showMap")) {
        	// Exactly four margins are needed. Otherwise only a warning is logged, and execute
        	// still returns true without calling the callback.
        	if (args.length() == 4) {
    			int top = (int) (args.getInt(0) * density);
    			int left = (int) (args.getInt(1) * density);
    			int bottom = (int) (args.getInt(2) * density);
    			int right = (int) (args.getInt(3) * density);
	        	mapUIManager.showMap(top, left, bottom, right);
	        } else {
	        	Log.w(TAG, "Container parameters are missing");
	        }
        } else if (method.equals("hideMap")) {
        	mapUIManager.hideMap();
        } else if (method.equals("bridgeConstructor")) {
        	// register a new map for this mapUIManager
        	JSONObject request = (JSONObject) args.get(0);
			String providerUrl = null;
			if (request.has("providerUrl")) {
				providerUrl = request.getString("providerUrl");
			}
			JSONObject specificParameters = null;
			if (request.has("specificParameters")) {
				specificParameters = (JSONObject) request.get("specificParameters");
			}
			
			Context ctx = this.webView.getContext();
			
			AbstractMap map = null;
	        // mapType must match an enum constant name exactly. Only esri builds a map; any other
	        // constant leaves map null and is reported as unableToInstantiate.
	        switch (AbstractMap.MapType.valueOf(mapType)) {
	        case esri:
		        try {
					// initialize ArcGIS runtime with client id
		        	ArcGISRuntime.setClientId(ANYWHERE_CLIENT_ID_FROM_ESRI); 
				    map = new EsriMap(new MapView(ctx), this.webView, providerUrl, specificParameters);
		        } catch (NativeException e) {
		        	Log.e(TAG, "An exception occurred, messageid: " + e.getMessage());
		        	callbackContext.error(JsonUtils.convertToJsonObject(e));
		        	return false;
		        }
		        break;
	        default:
	            break;
	        }
	        if (map == null) {
		      	Log.e(TAG, "An exception occurred, messageid: " + "unableToInstantiate");
	        	callbackContext.error(JsonUtils.convertToJsonObject(new NativeException("unableToInstantiate", new String[] { mapType })));
	        	return false;
	        }
	        // The new manager replaces the one fetched above, and after registration later
	        // requests get it from the registry.
	        mapUIManager = new MapUIManager(map);
	        
	        // register the new map core json object
	        MapUIManagerRegistry.getInstance().register(mapUIManager);
	        callbackContext.success();
	        return true;
        } else {
        	// handle other cases
        	handleGenericRequest(mapUIManager, method, args, callbackContext);
        }
        return true;
    }

	/**
	 * Calls the public method on the map whose name equals the method string. The map comes from
	 * mapUIManager, so bridgeConstructor must have registered a map first.
	 */
	private void handleGenericRequest(MapUIManager mapUIManager, String method, JSONArray arg, CallbackContext callbackContext) {
		Log.d(TAG, "Treating method: " + method);
		AbstractMap map = mapUIManager.getMap();
		boolean hasCache = false;
		
		JSONArray args = arg;
		
		// define the last parameter as the cache for re-injection into the web code.
		if (arg!= null && arg.length() > 0) {
			try {
				// If the last argument is not a JSONObject, getJSONObject throws and the arguments
				// stay as they are. A trailing {"cache": {...}} is removed from the arguments and
				// stored on the map.
				JSONObject possibleCache = arg.getJSONObject(arg.length() - 1);
				if (possibleCache != null && possibleCache.has("cache")) {
					possibleCache = possibleCache.getJSONObject("cache");
					map.setCache(possibleCache);
					if (possibleCache != null) {
						hasCache = true;
						// the last one is taken out and used as the cache
						args = copyOfRange(arg, 0, arg.length() - 1);
					}
				}
			} catch (JSONException e) {
				//By default the last JSONObject is taken as a cache. Don't care in case there's a true parameter
				//as the last one.
				Log.d(TAG, e.getMessage());
			}
		}
		
		
		
		try {
			Object returnResult = null;
			boolean invoked = false;
			// now find the map method to execute
			for(Method mapMethod : map.getClass().getMethods()) {
				if (!mapMethod.getName().equals(method)) {
					continue;
				}
				// Candidates are checked in this order: a method with no parameters when there are
				// no arguments, then a single parameter that accepts the whole JSONArray, then one
				// parameter per argument.
				Class<?>[] parameterTypes = mapMethod.getParameterTypes();
				if (parameterTypes.length == 0 && (args == null || args.length() == 0)) {
					// no parameter method, directly execute it
					returnResult = mapMethod.invoke(map);
					invoked = true;
					break;
				} else if (parameterTypes.length == 1 && parameterTypes[0].isInstance(args)) {
					// only one parameter and it is JSONArray, directly execute it
					returnResult = mapMethod.invoke(map, args);
					invoked = true;
					break;
				} else if (parameterTypes.length == args.length()) {
					// multiple parameters must match between caller and callee sides
					List<Object> parameters = new ArrayList<Object>();
					for (int index = 0; index < args.length(); index++) {
						Object value = args.get(index);
						Class<?> parameterType = parameterTypes[index];
						// Types are not widened, so an Integer argument fits only an int or
						// Integer parameter, never a long or double.
						Class<?> wrapperType = wrapperClasses.get(parameterType);
						if (wrapperType != null) {
							parameterType = wrapperType;
						}
						if (parameterType.isInstance(value)) {
							parameters.add(value);
						}
					}
					// The method is invoked only when every argument matched its parameter type.
					if (parameters.size() == parameterTypes.length) {
						// all parameters match
						returnResult = mapMethod.invoke(map, parameters.toArray());
						invoked = true;
					}
					parameters.clear();
				} else {
					Log.d(TAG, "Bad request of method "
							+ method + "you should always call the NativeBridgeHelper or MapPlugin passing either a JSONArray as the only argument or a JSONArray with only one JSONObject that must have match the Java side parameters and types in order, only primitive, String, JSONArray and JSONObject are allowed as parameters");
				}
			}
			// An unknown method, or arguments that fit none of its forms, is an invalid action.
			if (!invoked) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
				return;
			}
			// The Promise gets the callback and the map's current cache before get is called. A
			// null from get returns here without resolving the callback.
			if (returnResult instanceof Promise) {
				Log.d(TAG, "Promise returnResult is a Promise");
				Promise promiseResult = (Promise) returnResult;
				
				// Use map's cache instead of the MethodInvocation's
				promiseResult.setCallback(callbackContext, map.getCache());
				returnResult = promiseResult.get();
				if (returnResult == null) {
					return;
				}
				Log.d(TAG, "Promise resolved with " + returnResult);
			}
			// return through the callback context object
			if (hasCache) {
				// Pass the map's cache instead of the Request one.
				resolveCallback(returnResult, callbackContext, map.getCache());
			} else {
				// When the request carried no cache, none is attached to the result.
				resolveCallback(returnResult, callbackContext, null);
			}
		} catch (SecurityException | IllegalArgumentException | JSONException | IllegalAccessException e) {
			Log.e(TAG, e.getMessage());
			callbackContext.error(e.getMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, e.getMessage());
			// A NativeException from the map reaches the page as bridgeConstructor's do.
			if (e.getCause() instanceof NativeException) {
				callbackContext.error(JsonUtils.convertToJsonObject(e.getCause()));
			} else {
				callbackContext.error(String.valueOf(e.getCause()));
			}
		}
	}
	
	/**
	 * Copies elements from start up to but not including end. For example, (0, 2) on a
	 * three-element array keeps the first two. Returns null if any element can't be read.
	 */
	private JSONArray copyOfRange(JSONArray source, int start, int end) {
		JSONArray result = new JSONArray();
		for (int i=start; i<end; i++) {
			try {
				result.put(source.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * This method allows to resolve the call back and have a convention on how the caller side
	 * should handle the object
	 * 
	 * 
	 * @param returnResult The result to ship back to caller side
	 * @param callbackContext The context object of the callback
	 * @param cache The cache to attach to the result, or null
	 */
	public static void resolveCallback(Object returnResult, CallbackContext callbackContext, JSONObject cache) {
		// This reads as (null result and no cache) or a Void result. Either case gets a plain
		// success.
		if (returnResult == null && cache == null || returnResult instanceof Void) {
			Log.d(TAG, "Assuming invoked void return method, returning with success");
			callbackContext.success();
			return;
		}
		Log.d(TAG, "cache is: " + cache);
		// A null result with a cache becomes {} so the cache can still go back as {"cache":
		// {...}}.
		if (returnResult == null) {
			// An empty object is allowed, if there is a cache
			returnResult = new JSONObject();
		}
		// The cache is appended as the last element of the returned array, the same place the
		// request carried it.
		if (returnResult instanceof JSONArray) {
			JSONArray resultArray = (JSONArray) returnResult;
			if (cache != null) {
				resultArray.put(cache);
			}
			callbackContext.success(resultArray);
		} else if (returnResult instanceof JSONObject) {
			JSONObject resultObject = (JSONObject) returnResult;
			if (cache != null) {
				try {
					resultObject.put("cache", cache);
				} catch (JSONException e) {
					Log.w(TAG, "Unable to add cache to result : " + e.getMessage());
				}
			} 
			callbackContext.success(resultObject);
		} else if (returnResult instanceof String) {
			// With a cache, the string is wrapped as {"cache": ..., "string": ...}; without one,
			// it is sent as a bare string.
			JSONObject resultObject = new JSONObject();
			if (cache != null) {
				try {
					resultObject.put("cache", cache);
					resultObject.put("string", returnResult);
					callbackContext.success(resultObject);
				} catch (JSONException e) {
					Log.w(TAG, "Unable to add cache to result : " + e.getMessage());
				}
			} else {
				callbackContext.success((String)returnResult);
			}
		} else if (returnResult.getClass().isArray() && (returnResult.getClass().getComponentType().isPrimitive()
				|| returnResult instanceof Number[] || returnResult instanceof Character[] || returnResult instanceof Boolean[])) {
			// special handling of primitives: array, string and number
			JSONObject resultObject = JsonUtils.convertPrimitiveArrayToJsonObject(returnResult);
			// This branch takes primitive arrays and Number, Character or Boolean arrays.
			if (cache != null) {
				try {
					resultObject.put("cache", cache);
				} catch (JSONException e) {
					Log.w(TAG, "Unable to add cache to result : " + e.getMessage());
				}
			} 
			callbackContext.success(resultObject);
		} else { // anything else is general object
			JSONObject resultObject = JsonUtils.convertToJsonObject(returnResult);
			if (cache != null) {
				try {
					resultObject.put("cache", cache);
				} catch (JSONException e) {
					Log.w(TAG, "Unable to add cache to result : " + e.getMessage());
				}
			}
			callbackContext.success(resultObject);
		}
	}
}
