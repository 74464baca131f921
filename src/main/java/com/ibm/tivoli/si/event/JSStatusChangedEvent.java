package com.ibm.tivoli.si.event;

import android.util.Log;

import com.ibm.tivoli.si.map.translation.Message;
import com.ibm.tivoli.si.map.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Event constructor for StatusChanged events. Most used events to debug the mobile 
 * app its tiles and layers. 
 * <p>
 * {@linkplain JSStatusChangedEvent.STATUS}
 *
 */
public class JSStatusChangedEvent extends JSEvent{
	
	/**
	 * Definitions for statusChanged Event types: To detect failures on the
	 * mapping module event type has to be filtered.
	 * <br>
	 * 1 Standalone event (No need for error Message):<br>
	 * INITIALIZED and LAYER_LOADED
	 * <br>
	 * 2 Failed events, which should include a message (included at the second
	 * JSStatusEvent constructor)
	 * <br>
	 * 
	 * 
	 */
	public enum STATUS {
		INITIALIZED, INITIALIZATION_FAILED, LAYER_LOADED, LAYER_LOADING_FAILED;
	}

	public static final String TYPE = "onStatusChanged";
	
	/**
	 * <p>
	 * Use this constructor for the STATUS event types that doesn't require an
	 * error message.
	 * 
	 * @param status
	 *            {@linkplain JSStatusChangedEvent.STATUS}
	 */
	public JSStatusChangedEvent(STATUS status) throws JSONException {
		// The super constructor adds the type, giving
		// {"status":"INITIALIZED","type":"onStatusChanged"}.
		super(TYPE, new JSONObject(). 
				put("status", status.toString()));
		this.JSListener ="onStatusChanged";
	}
	
	/**
	 * Use this constructor for the statusChanged Failed Events.
	 * 
	 * @param status
	 *            {@linkplain JSStatusChangedEvent.STATUS}. Prefer using the
	 *            Failed Status Enumeration status.
	 * @param message
	 *            {@linkplain Message} with the error id and parameters
	 */
	public JSStatusChangedEvent(STATUS status, Message message) throws JSONException {
		// parameters become an index-keyed object, such as {"0":"text"}. With a null array,
		// org.json drops the key.
		super(TYPE, new JSONObject(). 
				put("status", status.toString()).
				put("messageId", message.getMessageId()).
				put("parameters",JsonUtils.convertPrimitiveArrayToJsonObject(message.getParameters())));
		this.JSListener ="onStatusChanged";
	}
	
	public JSStatusChangedEvent(JSONObject data) throws JSEventInvalidJSONException {
		// The super constructor checks "type" first and throws before the status checks run.
		super(data);
		this.JSListener ="onStatusChanged";
		try {
			// status must be non-empty and exactly the name of a STATUS constant.
			if (data == null || !data.has("status") || data.getString("status").length() <= 0) {
				throw new JSEventInvalidJSONException(
						"The JSONObject must have an event key with a value {type: '<MyEventType>'}");
			}
			else{
				try{
					STATUS status= STATUS.valueOf(data.getString("status"));
					// Failed statuses are rejected because this constructor takes no message; use
					// the Message constructor for them.
					if(status ==STATUS.INITIALIZATION_FAILED || status== STATUS.LAYER_LOADING_FAILED){
						throw new JSEventInvalidJSONException("missing 'error' attribute on JSONObject");
					}
				}
				catch(IllegalArgumentException e){
					// An unknown status name is reported as JSEventInvalidJSONException, not
					// IllegalArgumentException.
					String message="status ("+data.getString("status")+") cannot be resolved to a JSStatusChangedEvent.STATUS type. ";
					Log.e(TAG, message + e.getMessage());
					throw new JSEventInvalidJSONException(message);
				}

			}
		} catch (JSONException e) {
			// A JSONException here is only logged, and the event is still built.
			Log.e(TAG, e.getMessage());
		}
	}
}
