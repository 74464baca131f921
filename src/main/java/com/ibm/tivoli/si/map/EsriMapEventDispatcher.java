/*
 * Bridges Esri map callbacks to JavaScript events for the webview. The constructor takes an
 * EsriMap, caches its MapView, builds a JSEventDispatcher on the map's webview and then registers
 * three listeners: a routing listener on the map, a status listener on the tile layer and a
 * single-tap listener on the map view. Every event goes out through sendEvent to the handler
 * platform.handlers.MapHandler, under the event's own listener name or onMapEvent.
 */
package com.ibm.tivoli.si.map;

import android.util.Log;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.ibm.tivoli.si.event.JSEvent;
import com.ibm.tivoli.si.event.JSEventDispatcher;
import com.ibm.tivoli.si.event.JSStatusChangedEvent;
import com.ibm.tivoli.si.map.directions.Directions;
import com.ibm.tivoli.si.map.directions.DirectionsLeg;
import com.ibm.tivoli.si.map.event.RoutingEvent;
import com.ibm.tivoli.si.map.translation.MessageImpl;
import com.ibm.tivoli.si.map.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EsriMapEventDispatcher {
	
	public static String TAG = "EsriMapListenerHelper";
	
	private String mapJSHandler= "platform.handlers.MapHandler";
	private String defaultMapJSListener= "onMapEvent";
	private EsriMap mMap;
	private MapView mMapView;
	private JSEventDispatcher mEventDispatcher;
	/**
	 * Stays null when the map had no tile layer at construction, because the status listener is
	 * only created in that case.
	 */
	private OnStatusChangedListener onChangeStatusListener;

	public EsriMapEventDispatcher(EsriMap map) {
		this.mMap = map;
		this.mMapView = map.getMapView();
		this.mEventDispatcher = new JSEventDispatcher(this.mMap.getWebView());
		createListeners();
	}

	public void sendEvent(JSEvent jsEvent) {
		String jsListener = jsEvent.getJsListener();
		// A plain JSEvent such as onRouting, onSingleTap or onMarkerInfo has no listener set, so
		// it goes to onMapEvent; a JSStatusChangedEvent goes to onStatusChanged.
		if (jsListener == null || jsListener.isEmpty()) {
			mEventDispatcher
					.sendEvent(jsEvent, this.mapJSHandler, defaultMapJSListener);
		} else {
			mEventDispatcher.sendEvent(jsEvent, this.mapJSHandler, jsListener);
		}

	}

	private void createListeners() {
		// Adds a listener to the webapp in order to inform what's happening
		// with the mapping,
		mMap.addRoutingListener(new RoutingListener<Object>() {

			@Override
			public void onRouting(RoutingEvent<Object> event) {
				// A null event is dropped without sending anything.
				if (event == null)
					return;

				try {
					JSONObject routingData = new JSONObject();

					// If the data is neither Directions nor DirectionsLeg, routingData stays empty
					// and the event is still sent, carrying only the type key.
					if (event.getData() instanceof Directions) {
						routingData.put( "directions",
								JsonUtils.convertToJsonObject(event.getData()));
					} else if (event.getData() instanceof DirectionsLeg) {
						routingData.put( "directionsLeg",
								JsonUtils.convertToJsonObject(event.getData()));
					}

					// The JSEvent constructor writes "type":"onRouting" into routingData before it
					// is sent.
					sendEvent(new JSEvent("onRouting", routingData));

				} catch (JSONException e) {
					Log.e(TAG,e.getMessage());
				}
			}
		});
		
		Layer tileLayer = mMap.getTileLayer();
		// listeners for Layer
		if (tileLayer != null) {
			// Add a layer status changed listener
			onChangeStatusListener = new OnStatusChangedListener() {
				private static final long serialVersionUID = -800283426909247611L;

				@Override
				public void onStatusChanged(Object source,
						STATUS status) {
					//check first if status is source is mapView.
					if(mMapView== source){ 
						mMap.setMapSpatialReference(mMapView.getSpatialReference());
					}
					//source is a layer.
					else if(source instanceof Layer){
						//We want the layer to be added to the mapView.
						Layer layer= (Layer)source;
						// The spatial reference is updated from the layer before the membership
						// check, so even a layer absent from the map view changes it.
						mMap.setMapSpatialReference(layer.getDefaultSpatialReference());
						if(mMapView.getLayerByID(layer.getID())== null){
							Log.w(TAG, "Received a onStatusChanged (status: "+status.toString()+"), but the source does not exist on the current MapView. Not sending event to JS");
							return;
						}
					}
					else{
						Log.w(TAG, "Received a onStatusChanged (status: "+status.toString()+"), but the source was not a com.esri.android.map.Layer. Not sending event to JS");
						return;
					}
					
					//Errors
					if(status == STATUS.INITIALIZATION_FAILED || status ==STATUS.LAYER_LOADING_FAILED){
						try {
							MessageImpl msg= new MessageImpl("esriError",new String[]{status.getError().getDescription()});
							// valueOf matches by name, so the Esri status name must equal one of
							// the JSStatusChangedEvent.STATUS constants.
							JSStatusChangedEvent event = new JSStatusChangedEvent(JSStatusChangedEvent.STATUS.valueOf(status.toString()), msg);
							sendEvent(event);
						} catch (JSONException e) {
							Log.d(TAG, e.getMessage());
						}
					}
					// non-failure statuses
					else{
						try {
							sendEvent(new JSStatusChangedEvent(JSStatusChangedEvent.STATUS.valueOf(status.toString())));
						} catch (JSONException e) {
							Log.d(TAG, e.getMessage());
						}
					}
				}
			};
			tileLayer.setOnStatusChangedListener(onChangeStatusListener);
		}

		// esri-mapview listeners
		mMapView.setOnSingleTapListener(new OnSingleTapListener() {

			private static final long serialVersionUID = 2351594377028101543L;

			@Override
			public void onSingleTap(float x, float y) {
				// let webapp know that tap occured
				try {
					JSONObject data = new JSONObject();
					data.put("x", x);
					data.put("y", y);
					// The tap coordinates are sent as onSingleTap before any hit test on the
					// layers.
					sendEvent(new JSEvent("onSingleTap", data));
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}

				Point mapPoint = mMapView.toMapPoint(x, y);
				Point pointClicked = (Point) GeometryEngine.project(mapPoint,
						mMapView.getSpatialReference(),
						SpatialReference.create(SpatialReference.WKID_WGS84));
				// Each ID returned here is looked up on the map view and cast to GraphicsLayer, so
				// every ID must name a graphics layer on that view.
				Long[] mapLayers = mMap.getLayers();

				for (int i = 0; i < mapLayers.length; i++) {
					GraphicsLayer layer = (GraphicsLayer) mMapView
							.getLayerByID(mapLayers[i]);
					// Collects the graphics within a tolerance of 10 around the tapped screen
					// point.
					int[] graphicsIds = layer.getGraphicIDs(x, y, 10);

					// Sends one onMarkerInfo event per layer with a hit, so a tap over markers in
					// two layers sends two events.
					if (graphicsIds.length > 0) {
						// first graphic under the tap
						Graphic graphic = layer.getGraphic(graphicsIds[0]);

						// send the marker attributes to the webapp
						try {
							JSONObject data = new JSONObject();
							// Attribute values are copied as they are; a null value leaves its key
							// out, because JSONObject.put with null removes the key.
							data.put("wonum",
									graphic.getAttributeValue("wonum"));
							data.put("status",
									graphic.getAttributeValue("status"));
							data.put("index",
									graphic.getAttributeValue("index"));
							data.put("encodedPNG",
									graphic.getAttributeValue("encodedPNG"));

							sendEvent(new JSEvent("onMarkerInfo", data));
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * @return the onChangeStatusListener
	 */
	public OnStatusChangedListener getOnChangeStatusListener() {
		return onChangeStatusListener;
	}
	
	
	
}
