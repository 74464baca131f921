package com.ibm.tivoli.si.event;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic event that gets sent to Javascript.
 * <p>
 * The object must have a non null {@link JSONObject} with a mandatory data key <b>type</b>
 * which will be used as the event name at the JS callbacks.<br>
 * <p>
 * <i>Example:</i> JSEvent object= new JSEvent(new JSONObject({type:"myEvent", "otherData":"value"}))
 * <br><br>
 * "type" key will be translated to event name. in JS event object will look like:
 * <br>
 * event={ name:"myevent", "otherdata":"value"}
 */
public class JSEvent {
	
	public static String TAG = "JSEvent";

	protected JSONObject data;
	protected String type;
	protected String JSListener;
	
	/**
	 * Writes "type" into the caller's data object, so that object is changed. data must not be
	 * null; a failed put is only logged.
	 */
	public JSEvent(String type, JSONObject data){
		this.data= data;	
		this.type= type;
		try {
			data.put("type", this.type);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * @param data
	 * 			{@link JSONObject} object with the event data and a mandatory key type.
	 * @throws JSEventInvalidJSONException 
	 */
	public JSEvent(JSONObject data) throws JSEventInvalidJSONException {
		try {
			// A missing or empty type is rejected. If reading type throws JSONException, it is
			// only logged, and data and type stay null.
			if(data == null || !data.has("type") || data.getString("type").length() <= 0){
				throw new JSEventInvalidJSONException("The JSONObject must have an event key with a value {type: '<MyEventType>'}");
			}
			this.data = data;
			this.type = data.getString("type");
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * @return
	 * 		Event data in {@link JSONObject} format
	 */
	public JSONObject getData(){
		return data;
	}
	
	/**
	 * @return
	 * 		The eventType defined at the event creation. This will be used by the the webview
	 * 		to listen to the events.
	 */
	public String getType(){
		return this.type;
	}
	
	/**
	 * The new data is not given a "type" key.
	 */
	public void setData(JSONObject data){
		this.data = data;
	}

	/**
	 * Changes only the field; the "type" key inside data keeps its old value.
	 */
	public void setEventType(String type) {
		this.type = type;
	}
	
	
	/**
	 * @return
	 * 		Name for the Javascript listener that will trigger the event.
	 * 		Remember to add this listener name to the event class on the JS Handler. The Handler lives in the webview.
	 * 		The callback should be added to *platform/handlers/MapHandler.js* file at *eventHandlers* hash object.
	 * 		<p>Example:
	 * <pre>
	 *  eventHandlers = {
	 *		"*myEventName*": function (callback, ev) {
	 *			callback(ev);
	 *		}
	 *	};</pre>
	 * 		 
	 */
	public String getJsListener() {
		// Null unless a subclass sets JSListener; EsriMapEventDispatcher then falls back to its
		// default listener.
		return JSListener;
	}
}
