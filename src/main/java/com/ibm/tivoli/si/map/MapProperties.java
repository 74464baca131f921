/*
 * Wraps a JSON array of map settings and reads its first object once, at construction, into a
 * cached object. Each property method looks up a named key in that object, goes into its "json"
 * child and reads the "propertyValue" string, converting it where needed. Lookup failures are
 * logged and turned into null or false instead of being thrown, so callers must check for null.
 * The getters read only the cached object, so the constructor's setJObject call must run before
 * any of them.
 */
package com.ibm.tivoli.si.map;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapProperties {

	JSONArray _jsonArrayMapProp = null;
	JSONObject _jsonObjectMapProp = null;

	String TAG = MapProperties.class.getSimpleName();
	
	/**
	 * Constructor, takes the properties JSONArray.
	 *  
	 * @param props
	 */
	public MapProperties(JSONArray props){
		this._jsonArrayMapProp = props;
		setJObject();
	}
	
	private void setJObject() {
		try {
			// Elements after index 0 are ignored; an empty array makes getJSONObject(0) throw,
			// which leads to the empty object set in the catch.
			this._jsonObjectMapProp = this.getJArray().getJSONObject(0);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			// no properties: each getter then finds no key
			this._jsonObjectMapProp = new JSONObject();
        }
	}

	/**
	 * get jArray mapProp data 
	 * @return jsonArray
	 */
	public JSONArray getJArray(){
		return this._jsonArrayMapProp;
	}
	
	/**
	 * get jObject mapProp data 
	 * @return JSONObject
	 */
	public JSONObject getJObject(){
		return this._jsonObjectMapProp;
	}
	

	/**
	 * Need Esri Authentication
	 * @return
	 */
	public Boolean needServiceAuthentication(){

		try {
			
			// A missing key, a missing "json" child or a value that is not an object throws
			// JSONException here, and the method then returns false.
			JSONObject jsonObject = this.getJObject()
							 .getJSONObject("si.map.esri.authentication.isEnabled")
							 .getJSONObject("json");
			Log.d("TAG-RRR", "jsonObject(0) = "+jsonObject);
			// Only the exact string "1" enables authentication; unlike isGetMethodEnabled, "true"
			// gives false.
			if(jsonObject.getString("propertyValue").equals("1")){
				return true;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return false;
	}
	/**
	 * get UserName
	 * @return
	 */
	public String getUserName(){

		// Stays null when any level of the lookup is missing.
		String userName = null;
		try {
			userName = this.getJObject()
					 .getJSONObject("si.map.esri.username")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return userName;
	}
	
	/**
	 * get user pwd
	 * @return
	 */
	public String getUserPwd(){

		String userPwd = null;
		try {
			userPwd = this.getJObject()
					 .getJSONObject("si.map.esri.password")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return userPwd;
	}

	
	/**
	 * get Esri route service
	 * @return
	 */
	public String getEsriRouteService(){

		String routeService = null;
		try {
			routeService = this.getJObject()
					 .getJSONObject("si.map.esri.routeService")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return routeService;
	}

	/**
	 * gets the direction path width (Hex)
	 * @return
	 */
	public Integer getDirectionsPathWidth(){

		Integer width = null;
		try {
			String _directionsPathWidth = this.getJObject()
					 .getJSONObject("si.map.directionsPathWidth")
					 .getJSONObject("json")
					 .getString("propertyValue");
			// The value is read as base 16, so "A" gives 10 and "10" gives 16; a non-hex value
			// throws NumberFormatException, which the broad catch below turns into a null result.
			width = Integer.parseInt(_directionsPathWidth, 16);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
		return width;
	}
	
	/**
	 * gets the direction path color (HEX)
	 * @return
	 */
	public String getDirectionsPathColor() {

		String color = null;
		try {
			String _directionsPathColor = this.getJObject()
					 .getJSONObject("si.map.directionsPathColor")
					 .getJSONObject("json")
					 .getString("propertyValue");
				
				// An empty value leaves color null; otherwise "ff00aa" becomes "#FF00AA", ready to
				// be used as a hex color string.
				if(_directionsPathColor != null && !_directionsPathColor.isEmpty()){
					color =  "#"+_directionsPathColor.trim().toUpperCase();
				}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
        }
		return color;
	}
	
	/**
	 * gets the token
	 * @return
	 */
	public String getToken(){

		String token = null;
		try {
			token = this.getJObject()
					 .getJSONObject("si.map.esri.token")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return token;
	}
	
	/**
	 * gets the Token Service 
	 * @return
	 */
	public String getTokenService(){

		String _tokenService = null;
		try {
			_tokenService = this.getJObject()
					 .getJSONObject("si.map.esri.tokenService")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return _tokenService;
	}
	
	/**
	 * gets the Referer Service
	 * @return
	 */
	public String getRefererService(){

		String _refererService = null;
		try {
			_refererService = this.getJObject()
					 .getJSONObject("si.map.esri.refererService")
					 .getJSONObject("json")
					 .getString("propertyValue");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return _refererService;
	}

	/**
	 * Is GET method is to send authenticate
	 * @return
	 */
	public Boolean isGetMethodEnabled(){

		try {
			
			JSONObject jsonObject = this.getJObject()
							 .getJSONObject("si.map.esri.authentication.isGetMethodEnabled")
							 .getJSONObject("json");
			Log.d("TAG-RRR", "jsonObject(0) = "+jsonObject);
			// Accepts "1" or "true"; the comparison is case sensitive, so "TRUE" gives false.
			if(jsonObject.getString("propertyValue").equals("1") || jsonObject.getString("propertyValue").equals("true")){
				return true;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
        }
		return false;
	}
}
