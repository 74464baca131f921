package com.ibm.tivoli.si.map;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.ibm.tivoli.si.map.directions.Directions;
import com.ibm.tivoli.si.map.directions.DirectionsLeg;
import com.ibm.tivoli.si.map.event.RoutingEvent;
import com.ibm.tivoli.si.map.exception.NativeException;
import com.ibm.tivoli.si.map.utils.Promise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AbstractMap to work with different mapProviders
 * MapLayer objects from the framework.
 * 
 */
public abstract class AbstractMap<T extends View> {
	
	public static String TAG = "AbstractMap";

	/**
	 * The map provider type.
	 */
	public enum MapType {
		// Add other map providers here (Ex: Maps API, etc)
		esri
	}

	/**
	 * Not set in the constructor; getMapType returns null until a subclass assigns it.
	 */
	protected MapType mapType;
	// provider refers to a mapping solution: ESRI, Google, Bing, etc.
	protected String providerUrl;
	protected JSONObject specificParameters;
	protected Map<String, LayerInfo> layersInfo;
	private JSONObject cache;
	protected HashMap<String, String> directionsCache;
	protected List<RoutingListener> routingListeners;

	// Provider's view inside the webview. We must use the most generic class of
	// all map views
	protected T mMapView;
	protected CordovaWebView mWebView;
	protected Context context;

	/**
	 * ABSTRACT MAP CONSTRUCTOR.
	 * 
	 * @param mapView
	 *            This could be a MapView from Esri or MapsAPI, a mapView element
	 *            from WebviewDevice framework or whatever.
	 * @param providerUrl
	 *            URL for the Map's provider. That could be an ESRI
	 *            ArcGIServiceUrl.
	 * @param specificParameters
	 *            This parameter is provided in order to mainpulate specific
	 *            options for the implementation, such as delivering parameters
	 *            such as transient (max zoom) Polyline (BezierLine) tolerance,
	 *            etc If no custom options for your map, this parameter can be
	 *            null.
	 * @throws NativeException
	 * @throws NullPointerException. This exception is thrown when any of the null required parameters are missing
	 * 
	 */
	public AbstractMap(T mapView, CordovaWebView webView, String providerUrl, JSONObject specificParameters)
			throws NativeException {
		// Only mapView and webView are required; providerUrl and specificParameters may be null.
		if (mapView == null || webView == null){ 
			throw new NullPointerException("Both parameters from AbstractMap constructor must not be null");
		}
		this.providerUrl = providerUrl;
		this.specificParameters = specificParameters;
		this.mMapView = mapView;
		this.mWebView = webView;
		// Relies on mMapView being assigned on the line above.
		this.context = mMapView.getContext();
		// layersInfo and routingListeners start empty. cache and directionsCache are not set here.
		this.layersInfo = new HashMap<String, LayerInfo>();
		this.routingListeners = new ArrayList<RoutingListener>(); 
	}

	/**
	 * Initialize the map with the already-defined map settings.
	 */
	public abstract void init();

	/**
	 * This method allows changing the specificParameters of Layer once it's
	 * created.
	 * 
	 * @param specificParameters
	 * @throws NativeException
	 */
	public abstract void setSpecificParameters(JSONObject specificParameters)
			throws NativeException;

	public abstract void addLayer(JSONArray locations, String externalLayerId,
			int locationMode);

	public abstract void hideLayers();

	public abstract void showLayers();

	public abstract void removeLayer(String layerId);

	public abstract void removeAllLayers();

	public abstract void setProviderUrl(String providerUrl);

	public abstract void setGPSLocation(JSONArray properties);

	public abstract MarkerInfo setMarkerSelected(String externalLayerId, JSONObject searchAttributes, boolean centralize);

	public abstract Integer[] getResourceIndexesFromMarkers(String externalLayerId);

	public abstract void sendMapProperties(JSONArray arg);
	
	public abstract Promise<Directions> getAllDirections(String externalLayerId);
	
	public abstract DirectionsLeg getDirections(String externalLayerId, JSONObject searchAttributes);

	
	/**
	 * Set a variable indicating the map type.
	 */
	protected abstract void setMapType(MapType type);

	public void setCache(JSONObject updatedRouteData){
		this.cache = updatedRouteData;
	}
	
	public JSONObject getCache(){
		return this.cache;
	}
	
	/**
	 * Builds {"cacheId": key, "data": {"routeData": value}}, or returns null if building fails.
	 */
	public static JSONObject prepareCache(JSONObject value, String key){
		JSONObject newCache = null;
		try {
			// all cache must have a cacheId and data object
			newCache = new JSONObject().put("cacheId", key);
			JSONObject data = new JSONObject().put("routeData", value);
			newCache.put("data", data);
		} catch (JSONException e) {
			Log.d(TAG, "Unable to cache route layer: "+e.getMessage());
			newCache = null;
		}
		return newCache;
	}

	/**
	 * Joins each resource's _id with commas: ids 5 and 7 give "5,7". Resources without attributes
	 * or _id are skipped. Returns null when none has an id. objects must not be null.
	 */
	public static String generateUUID(LocalizedResource[] objects) {

		StringBuilder concatIds = new StringBuilder();

		for (LocalizedResource localizedResource : objects) {
			HashMap<String, Object> attributes = localizedResource
					.getAttributes();
			if (attributes == null || !attributes.containsKey("_id")
					|| attributes.get("_id") == null) {
				continue;
			}
			concatIds.append(attributes.get("_id"))
					.append(",");
		}
		if (concatIds.length() > 0) {
			// Removes the trailing comma left by the loop.
			concatIds.delete(concatIds.length() - 1, concatIds.length());
			return concatIds.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread. One that throws
	 * stops the rest.
	 */
	protected void onRouting(RoutingEvent<?> event){
		for (RoutingListener eventListener : this.routingListeners) {
			eventListener.onRouting(event);
		}
	} 
	
	/**
	 * Duplicates are kept, so a listener added twice is called twice.
	 */
	protected void addRoutingListener(RoutingListener eventListener){
		this.routingListeners.add(eventListener);
	}
	
	/**
	 * Removes only the first matching occurrence.
	 */
	protected void removeRoutingListener(RoutingListener eventListener){
		this.routingListeners.remove(eventListener);
	}

	public MapType getMapType() {
		return this.mapType;
	}
	
	public T getMapView(){
		return this.mMapView;
	}

	public CordovaWebView getWebView() {
		return this.mWebView;
	}

}
