/*
 * Drives an ArcGIS MapView whose base layer is a local tile package. addLayer draws numbered
 * markers on a GraphicsLayer for each external layer id. getAllDirections routes through those
 * markers on a background task and draws the route on a related directions layer. setGPSLocation
 * places a current-position marker and routes from it to the first marker. Shared state links
 * these calls: layersInfo holds internal layer ids and resource-index-to-uid maps, relatedLayers
 * pairs marker and directions layers, and currentCacheId from the latest addLayer decides whether
 * a cached route is reused. adjustExtendView frames the view according to zoomStatus.
 */
package com.ibm.tivoli.si.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.TiledLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteResult;
import com.esri.core.tasks.na.StopGraphic;
import com.ibm.tivoli.si.map.cache.GenericMapDataSerializer;
import com.ibm.tivoli.si.map.directions.Directions;
import com.ibm.tivoli.si.map.directions.DirectionsLeg;
import com.ibm.tivoli.si.map.directions.DirectionsParser;
import com.ibm.tivoli.si.map.directions.EsriRoutingService;
import com.ibm.tivoli.si.map.event.RoutingEvent;
import com.ibm.tivoli.si.map.exception.NativeException;
import com.ibm.tivoli.si.map.utils.PositionSorter;
import com.ibm.tivoli.si.map.utils.Promise;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsriMap extends AbstractMap<MapView> implements OnStatusChangedListener {

	public static String EVENT_TAG = "EsriMapEvent";
	public static String TAG = "EsriMap";
	public static final String CACHE_TAG = "EsriMapCache";
	/**
	 * Keys of the cache JSON: CACHEID holds the id that must equal currentCacheId before a stored
	 * route is reused, and DATA wraps GRAPHIC_DATA (serialized markers) and ROUTE_DATA (serialized
	 * route and directions).
	 */
	public static final String CACHEID = "cacheId";
	public static final String DATA = "data";
	public static final String GRAPHIC_DATA = "graphicData";
	public static final String ROUTE_DATA = "routeData";
	/**
	 * Both are static, so every EsriMap instance shares them. externalSpatialReference is WGS84
	 * (set in the constructor) and mapSpatialReference is the base layer's default reference;
	 * GeometryEngine.project converts between the two throughout the class.
	 */
	private static SpatialReference externalSpatialReference;
	private static SpatialReference mapSpatialReference;

	/**
	 * Base tiled layer, created from localMapUrl and kept at view position mMapIndex; it stays
	 * null until a localMapUrl has been loaded.
	 */
	private TiledLayer mMap;
	private String localMapUrl;
	private int mMapIndex = 0;
	/**
	 * Insertion positions passed to MapView.addLayer: the base goes in at 0, the route layer at 1
	 * and the GPS layer at 2.
	 */
	private int gpsLayerIndex = 2;
	private int routeLayerIndex = 1;
	/**
	 * Id of the directions layer last added by getAllDirections, or -1 when there is none; it is
	 * used to take the previous route off the view before a new one is added.
	 */
	private long routeLayerId = -1;
	private MarkerModel markerModel;
	private MarkerModel selectedMarkerModel;
	private MapProperties mapProperties = null;
	/**
	 * Route line style, built in getAllDirections before any route is drawn. loadRouteFromCache
	 * and the GPS leg reuse it, and both run only after getAllDirections has set it.
	 */
	SimpleLineSymbol pathSymbol = null;
	private EsriRoutingService routingService;
	/**
	 * Bounding box of placed markers in WGS84 coordinates, reset to zero by addLayer; a zero x/y
	 * pair counts as unset (see reviewExtend).
	 */
	private double xmin, ymin, xmax, ymax;
	/**
	 * Envelope of the last route fetched from the service; when present, FITALL frames this
	 * envelope instead of the marker box.
	 */
	private Envelope routeEnvelope = null;
	/**
	 * Envelope of the last GPS-to-first-marker leg; FITALL merges it in when the GPS position is
	 * not far from the route.
	 */
	private Envelope gpsRouteEnvelope = null;
	/**
	 * Last accepted GPS position, in map coordinates.
	 */
	private Point gpsPoint;
	/**
	 * Marker chosen by setMarkerSelected, in map coordinates; the CENTRALIZE and FIT framings are
	 * built around it.
	 */
	private Point currentSelectedPoint;
	private EsriMapEventDispatcher mapEventDispatcher;
	private GraphicsLayer gpsLayer;
	private MarkerModel gpsMarkerModel;
	/**
	 * A ConcurrentHashMap (created in the constructor), because background directions tasks write
	 * it while other calls read it. removeLayer uses it to take a marker layer's directions layer
	 * off the view together with that marker layer.
	 */
	private Map<Long, Long> relatedLayers; // long0=internalLayerId,
											// long1=internalLayerIdDirections
	private Directions cachedDirections;
	/**
	 * The GPS leg's directions last prepended to cachedDirections.
	 */
	private Directions gpsDirections;
	/**
	 * Id computed from the resources of the latest addLayer call; a cached route is reused only
	 * when its stored cacheId equals this value.
	 */
	private String currentCacheId;
	/**
	 * When true, addLayer treats resource x/y as map coordinates and projects them to WGS84; when
	 * false, it treats them as WGS84 and projects them onto the map.
	 */
	private boolean convertInputCoordinateTo4326 = true;
	/**
	 * Read from specificParameters and passed to DirectionsParser with each parse.
	 */
	private String currentLocationMessage;
	/**
	 * Set by setupLocale and sent with every routing request and every parse.
	 */
	private DirectionsLengthUnit lengthUnit;
	private Locale locale;

	/**
	 * Framing modes read by adjustExtendView. CENTRALIZE recenters on the selected marker at the
	 * current scale, FIT boxes the GPS position with the selected marker, and FITALL boxes the
	 * route or all markers. USERMOVE and EMPTY leave the view alone.
	 */
	public enum Status {
		CENTRALIZE, FIT, FITALL, USERMOVE, EMPTY
	}

	private Status zoomStatus = Status.EMPTY;

	/**
	 * Fallbacks for the route line when the map properties give no usable width or color; the
	 * color string uses the #AARRGGBB form accepted by Color.parseColor.
	 */
	public static final int pathThicknessDefault = 5;
	public static final String pathColorDefaultStr = "#7F0000FF";

	public EsriMap(MapView mapView, CordovaWebView webView, String providerUrl, JSONObject specificParameters)
			throws NativeException {
		super(mapView, webView, providerUrl, specificParameters);
		mMapView = mapView;
		// mMap is only assigned inside loadSpecificParameters, so that call has to run before the
		// spatial reference is read from it. Without a localMapUrl mMap stays unset until
		// setSpecificParameters loads one.
		loadSpecificParameters(specificParameters);
		if (mMap != null) {
			mapSpatialReference = mMap.getDefaultSpatialReference();
		}
		externalSpatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);
		setMapType(MapType.esri);
		// The routing service receives the spatial reference when it is constructed, so it is
		// built only after that reference is read. Without a base layer, it gets whatever static
		// value is already set, which may come from another instance.
		this.routingService = new EsriRoutingService(null, mapSpatialReference);
		// Marker images are resolved here through context, so construction needs an Activity
		// context (see returnDrawableForDesiredDensity).
		createMarkerModels();
		setupLocale();
		relatedLayers = new ConcurrentHashMap<Long, Long>();
	}

	/**
	 * Picks the directions length unit from the default locale's country. US, LR and MM get miles;
	 * any other code, including an empty one, gets kilometers. The locale also supplies the
	 * language for routing and parsing.
	 */
	private void setupLocale() {
		this.locale = Locale.getDefault();
		String country = this.locale.getCountry();
		if (country.equals("US") || country.equals("LR") || country.equals("MM")) {
			this.lengthUnit = DirectionsLengthUnit.MILES;
		} else {
			this.lengthUnit = DirectionsLengthUnit.KILOMETERS;
		}
	}

	/**
	 * When the dispatcher has a status listener, reports INITIALIZED with the base layer if that
	 * layer is initialized, or with the view if the view is activated. Otherwise it asks the base
	 * layer to reinitialize. Without a dispatcher, which happens when no localMapUrl was loaded,
	 * it goes straight to reinitializeLayer.
	 */
	@Override
	public void init() {

		if (mapEventDispatcher != null && mapEventDispatcher.getOnChangeStatusListener() != null) {

			if (mMap.isInitialized()) {
				mapEventDispatcher.getOnChangeStatusListener().onStatusChanged(mMap, OnStatusChangedListener.STATUS.INITIALIZED);

			} else if (mMapView.isActivated()) {
				mapEventDispatcher.getOnChangeStatusListener().onStatusChanged(mMapView, OnStatusChangedListener.STATUS.INITIALIZED);
			} else {
				mMap.reinitializeLayer(null);
			}

		} else {

			mMap.reinitializeLayer(null);
		}
	}

	/**
	 * Builds three models from drawables looked up by name. The normal and selected work-order
	 * markers share anchor (0.5, 1) and font size 19. The GPS marker uses anchor (0.5, 0.5) and
	 * font size 0, since it is drawn without text. Widths and heights come from the drawables at
	 * the density chosen by returnDrawableForDesiredDensity, and getMarker and adjustMarkerAnchor
	 * later rely on these sizes.
	 */
	private void createMarkerModels() {

		Drawable markerDrawable;

		int markerImageId = context.getResources().getIdentifier("map_wo_default", "drawable", context.getPackageName());
		markerDrawable = returnDrawableForDesiredDensity(markerImageId);
		markerModel = new MarkerModel(new MarkerAnchor(0.5f, 1), "map_wo_default", 19,
				markerDrawable.getMinimumWidth(), markerDrawable.getMinimumHeight());

		markerImageId = context.getResources().getIdentifier("map_wo_default_selected", "drawable", context.getPackageName());
		markerDrawable = returnDrawableForDesiredDensity(markerImageId);
		selectedMarkerModel = new MarkerModel(new MarkerAnchor(0.5f, 1), "map_wo_default_selected", 19,
				markerDrawable.getMinimumWidth(), markerDrawable.getMinimumHeight());

		int gpsImageId = context.getResources().getIdentifier("map_current_location", "drawable", context.getPackageName());
		markerDrawable = returnDrawableForDesiredDensity(gpsImageId);
		gpsMarkerModel = new MarkerModel(new MarkerAnchor(0.5f, 0.5f), "map_current_location", 0, markerDrawable.getMinimumWidth(),
				markerDrawable.getMinimumHeight());

	}

	/**
	 * Chooses DENSITY_MEDIUM for every display except a DENSITY_LOW one, which keeps its own
	 * density, so marker bitmaps and model sizes come out at one of those two densities.
	 * getDrawableForDensity needs API 15, and older versions fall back to getDrawable. The cast
	 * requires context to be an Activity.
	 */
	@SuppressLint("NewApi")
	private Drawable returnDrawableForDesiredDensity(int imageResource) {

		int displayDensity;
		Display display;
		DisplayMetrics displayMetrics;
		Drawable drawable;

		displayMetrics = new DisplayMetrics();
		display = ((Activity) context).getWindowManager().getDefaultDisplay();

		display.getMetrics(displayMetrics);

		if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_LOW) {
			displayDensity = DisplayMetrics.DENSITY_MEDIUM;
		} else {
			displayDensity = displayMetrics.densityDpi;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			drawable = context.getResources().getDrawableForDensity(imageResource, displayDensity);
		} else {
			drawable = context.getResources().getDrawable(imageResource);
		}

		return drawable;
	}

	/**
	 * Returns without change when localMapUrl is absent or null. Otherwise both localMapUrl and
	 * currentLocationMessage must be present; a missing one raises a JSONException, which surfaces
	 * as the NativeException "jsonException".
	 */
	private void loadSpecificParameters(JSONObject jsonSpecificParameters) throws NativeException {

		if (!jsonSpecificParameters.has("localMapUrl") || jsonSpecificParameters.isNull("localMapUrl")) {
			Log.w(TAG, "No localMapUrl specified in specificParameters attribute");
			return;
		}

		try {

			localMapUrl = jsonSpecificParameters.getString("localMapUrl");
			currentLocationMessage = jsonSpecificParameters.getString("currentLocationMessage");

			// Strip file:// off the url
			String localMapUrlWithoutUrlFormat = localMapUrl.substring(localMapUrl.indexOf("://") + 3);
			File mapFile = new File(localMapUrlWithoutUrlFormat);

			if (!mapFile.exists()) {
				throw new NativeException("localMapUrlDontExist", new String[] { localMapUrl });
			}

			Log.d(TAG, "Loading tpk from " + localMapUrl);

			mMap = new ArcGISLocalTiledLayer(localMapUrl, false);

			// Clearing the view first drops every previous layer, including marker, route and GPS
			// layers, before the new base goes in at index 0. The dispatcher and the zoom/pan
			// listener are then recreated for the new base layer.
			mMapView.removeAll();
			mMapView.addLayer(mMap, mMapIndex);
			mapEventDispatcher = new EsriMapEventDispatcher(this);

			EsriMapListenerZoomStatus eventZoomStatus = new EsriMapListenerZoomStatus(this);
			mMapView.setOnZoomListener(eventZoomStatus);
			mMapView.setOnPanListener(eventZoomStatus);

		} catch (JSONException e) {
			Log.e(TAG, "throwing a jsonException, reason: " + e.getMessage());
			throw new NativeException("jsonException", null);
		}
	}

	/**
	 * Ignores null and unchanged values; it only stores the url and triggers no reload.
	 */
	@Override
	public void setProviderUrl(String providerUrl) {

		if (providerUrl == null) {
			return;
		}
		if (providerUrl.equals(this.providerUrl)) {
			return;
		}

		this.providerUrl = providerUrl;
	}

	/**
	 * Compares the serialized JSON text, so a reload happens only when the text differs. The new
	 * object is stored after loadSpecificParameters returns, so a NativeException leaves the
	 * previous parameters in place. Afterwards the spatial reference and the routing service are
	 * refreshed from the base layer.
	 */
	@Override
	public void setSpecificParameters(JSONObject specificParameters) throws NativeException {

		if (specificParameters.toString().equals(this.specificParameters.toString())) {
			// don't need to do anything, nothing changed
			return;
		}

		loadSpecificParameters(specificParameters);
		this.specificParameters = specificParameters;
		if (mMap != null) {
			mapSpatialReference = mMap.getDefaultSpatialReference();
		}
		this.routingService = new EsriRoutingService(null, mapSpatialReference);
	}

	/**
	 * Replaces whatever markers this external id held with a new GraphicsLayer. Each resource
	 * inside the base layer's full extent becomes a labelled marker, and its "index" attribute
	 * serves as both the graphic's draw order and its key in the index map. The method resets the
	 * marker bounding box, stores a new currentCacheId and appends the layer to the view last.
	 */
	@Override
	public void addLayer(JSONArray jsonArray, String externalLayerId, int locationMode) {

		if (jsonArray == null) {
			Log.w(TAG, "jsonArray parameter sent to addLayer is null, exiting addLayer");
			return;
		}

		LayerInfo layerInfo = layersInfo.get(externalLayerId);
		if (layerInfo == null) {
			Log.d(TAG, "Unable to find layerInfo for externalLayerId: " + externalLayerId);
			// A new entry starts with internal id "-1", which removeLayer(long) ignores because it
			// acts only on ids above zero. Its index map is a LinkedHashMap, so uids keep the
			// order in which resources are added, and later code treats the first entry as the
			// route's first stop.
			layerInfo = new LayerInfo(externalLayerId, "-1", new LinkedHashMap<>());
		}

		ymax = 0;
		ymin = 0;
		xmax = 0;
		xmin = 0;

		// The marker layer that this id held before leaves the view with its directions layer
		// (fails on a malformed internal layer id).
		removeLayer(Long.parseLong(layerInfo.internalLayerId));
		GraphicsLayer layer = new GraphicsLayer();
		layerInfo.internalLayerId = Long.toString(layer.getID());
		layersInfo.put(externalLayerId, layerInfo);
		// Clearing drops the uids of the old layer's graphics, so the map describes only the new
		// layer.
		layerInfo.resourceIndexMarkerUidMap.clear();

		PositionSorter sorter = new PositionSorter();
		RectD mapBounds = new RectD(mMap.getFullExtent().getXMin(), mMap.getFullExtent().getYMin(),
				mMap.getFullExtent().getXMax(), mMap.getFullExtent().getYMax());
		LocalizedResource[] resources = new ResourceLocationExtractor(mapBounds).getLocalizedResources(jsonArray, locationMode);
		// getAllDirections reuses a stored route only when the stored cacheId equals this value.
		currentCacheId = AbstractMap.generateUUID(resources);
		Log.d(TAG, "cacheId: " + currentCacheId);

		for (LocalizedResource resource : resources) {
			Point mapPoint;
			Point externalPoint;
			if (convertInputCoordinateTo4326) {
				mapPoint = new Point(resource.getX(), resource.getY());
				externalPoint = (Point) GeometryEngine.project(mapPoint, mapSpatialReference, externalSpatialReference);
			} else {
				externalPoint = new Point(resource.getX(), resource.getY());
				mapPoint = (Point) GeometryEngine.project(externalPoint, externalSpatialReference, mapSpatialReference);
			}

			// The containment test uses the map-coordinate point, while the bounding box below
			// grows with the WGS84 point.
			if (!mMap.getFullExtent().contains(mapPoint)) {
				Log.d(TAG, "Workorder: " + resource.getAttributes().get("wonum") + " (latitude(y): " + resource.getY()
						+ ", longitude(x): " + resource.getX() + ") is out of the maps bound, skipping");
				continue;
			}

			reviewExtend(externalPoint);
			Log.d(TAG, "Workorder: " + resource.getAttributes().get("wonum") + " (y: " + resource.getY() + ", x: "
					+ resource.getX() + ") creating a marker...");

			// The label attribute is drawn into the marker image. The image is also stored
			// base64-encoded as "encodedPNG", which setMarkerSelected and getDirections hand back
			// with their results.
			PictureMarkerSymbol markerSymbol = new PictureMarkerSymbol(getMarker(markerModel, (String) resource.getAttributes().get("label")));
			adjustMarkerAnchor(markerSymbol);
			String encodedPNG = getEncodedPNG(((BitmapDrawable) markerSymbol.getDrawable()).getBitmap());
			resource.getAttributes().put("encodedPNG", encodedPNG);

			// "index" must hold an Integer. setMarkerSelected uses it as the key to find this
			// marker's uid.
			int resourceIndex = (Integer) resource.getAttributes().get("index");
			int uid = layer.addGraphic(new Graphic(mapPoint, markerSymbol, resource.getAttributes(), resourceIndex));

			Log.d(TAG, "Workorder: " + resource.getAttributes().get("wonum") + " (y: " + resource.getY() + ", x: "
					+ resource.getX() + ") marker created.");

			layerInfo.resourceIndexMarkerUidMap.put(resourceIndex, uid);
			sorter.add(externalPoint.getY(), externalPoint.getX(), uid);
		}

		// reorder the graphics by their position
		if (sorter.getSize() > 0) {
			// The sorter receives the WGS84 y and x of each placed marker together with its uid;
			// the re-sort runs only when at least one marker was placed.
			sorter.sort();
			layer.updateGraphics(sorter.getUidArray(), layer.getGraphicIDs());
		}

		mMapView.addLayer(layer);
	}

	/**
	 * Sets each offset to the anchor fraction of the model size minus half that size, always using
	 * markerModel whatever symbol is passed in. With anchor (0.5, 1) and a 30 by 40 model, the x
	 * offset is 15 - 15 = 0 and the y offset is 40 - 20 = 20.
	 */
	private void adjustMarkerAnchor(PictureMarkerSymbol markerSymbol) {
		float xOffset = markerModel.getAnchor().getxOffset();
		float yOffset = markerModel.getAnchor().getyOffset();
		markerSymbol.setOffsetX(markerModel.getWidth() * xOffset - markerModel.getWidth() / 2);
		markerSymbol.setOffsetY(markerModel.getHeight() * yOffset - markerModel.getHeight() / 2);
	}

	/**
	 * Serializes the layer's markers into the cache under GRAPHIC_DATA, stamped with cacheId.
	 * Points and attributes are taken in index-map order. A uid with no graphic leaves a null slot
	 * instead of shifting later entries, so the arrays stay aligned with the index map. An empty
	 * layer caches nothing, and JSON errors are only logged.
	 */
	private void cacheGraphicLayer(GraphicsLayer layer, LayerInfo layerInfo, String cacheId) {

		try {

			JSONObject cache = new JSONObject();
			cache.put(CACHEID, cacheId);

			JSONObject dataJsonObject = new JSONObject();
			GenericMapDataSerializer serializer = new GenericMapDataSerializer();
			int[] uids = layer.getGraphicIDs();
			if (uids == null) {
				Log.d(CACHE_TAG, "No markers to be cached");
				return;
			}
			int i = 0;
			Point[] points = new Point[uids.length];
			Map<String, Object>[] attributes = new Map[uids.length];
			for (Number uid : layerInfo.resourceIndexMarkerUidMap.values()) {

				Graphic g = layer.getGraphic((Integer) uid);
				if (g != null) {
					points[i] = (Point) g.getGeometry();
					attributes[i] = g.getAttributes();

					// need to add the drawOrder to the attributes in order to
					// cache it correctly
					if (!attributes[i].containsKey("drawOrder")) {
						attributes[i].put("drawOrder", g.getDrawOrder());
					}
				}

				i++;
			}

			dataJsonObject.put(GRAPHIC_DATA, serializer.serialize(points, attributes, layerInfo.resourceIndexMarkerUidMap));
			cache.put(DATA, dataJsonObject);
			setCache(cache);

		} catch (JSONException e) {
			Log.d(CACHE_TAG, "Unable to cache graphic layer: " + e.getMessage());

		}

	}

	/**
	 * Rebuilds markers from GRAPHIC_DATA onto layer and adds the layer to the view. It returns
	 * false when graphicData is missing or when unserializing or drawing throws. The first pass
	 * picks up the attributes array and the index map. The second pass draws the first Point array
	 * it finds, labelled from the attributes, or with "?" labels when no attributes were stored.
	 */
	private boolean loadGraphicsFromCache(GraphicsLayer layer, LayerInfo layerInfo, JSONObject cache) {

		JSONObject dataPngObject;

		try {
			if (!cache.has(DATA) || cache.isNull(DATA)) {
				dataPngObject = null;
			} else {
				JSONObject data = cache.getJSONObject(DATA);
				if (!data.has(GRAPHIC_DATA) || data.isNull(GRAPHIC_DATA)) {
					Log.d(CACHE_TAG, "Unable to find graphicData in the cache");
					return false;
				}
				dataPngObject = data.getJSONObject(GRAPHIC_DATA);
			}
		} catch (JSONException e) {
			Log.d(CACHE_TAG, e.getMessage());
			dataPngObject = null;
		}

		GenericMapDataSerializer serializer = new GenericMapDataSerializer();

		try {
			Object[] unserializedGraphics = serializer.unserialize(dataPngObject);
			Map<String, Object>[] attributes = null;
			for (Object o : unserializedGraphics) {
				if (o instanceof Map[]) {
					attributes = (Map[]) o;
				}
				if (o instanceof LinkedHashMap) {
					layerInfo.resourceIndexMarkerUidMap = (LinkedHashMap<Integer, Number>) o;
				} 
			}
			
			int[] uids = null;

			for (Object o : unserializedGraphics) {

				if (o instanceof Point[]) {

					Point[] points = (Point[]) o;
					uids = new int[points.length];

					int i = 0;
					// i advances for null points too, which keeps points, attributes and uids
					// aligned by position.
					for (Point point : points) {
						if (point != null) {

							if (attributes != null) {
								PictureMarkerSymbol markerSymbol = new PictureMarkerSymbol(getMarker(markerModel, (String) attributes[i].get("label")));
								adjustMarkerAnchor(markerSymbol);
								Graphic graphic = new Graphic(point, markerSymbol, attributes[i], (Integer) attributes[i].get("drawOrder"));
								uids[i] = layer.addGraphic(graphic);
								if(attributes[i].containsKey("index")) {
								   layerInfo.resourceIndexMarkerUidMap.put((Integer) attributes[i].get("index"),uids[i]);
								} else {
									Log.d(CACHE_TAG, "Missing index from graphic loaded from cache");
								}
								
								reviewExtend(point);
							} else {
								PictureMarkerSymbol markerSymbol = new PictureMarkerSymbol(getMarker(markerModel, "?"));
								adjustMarkerAnchor(markerSymbol);
								uids[i] = layer.addGraphic(new Graphic(point, markerSymbol));
							}
						}
						i++;
					}
					break;
				}
			}	

			// Reassigns uids to the index map by position: with keys 3 and 7 and new uids 11 and
			// 12, index 3 maps to 11 and index 7 to 12. This requires the map's keys to be in the
			// same order as the stored points.
			if(uids != null) {
				int i =0;
				for (Integer resourceIndex : layerInfo.resourceIndexMarkerUidMap.keySet()) {
					layerInfo.resourceIndexMarkerUidMap.put(resourceIndex, uids[i]);
					i++;
				}
			} else {
				Log.w(CACHE_TAG, "Cache was unable to reconciliate marker uids and indexes!");
			}

			mMapView.addLayer(layer);

		} catch (Exception e) {
			Log.w(CACHE_TAG, "Unable to unserialize cached object, it may be corrupted or the type of map cached does not match with the current one");
			return false;
		}

		return true;

	}

	/**
	 * Restores a route from ROUTE_DATA. The first Polyline is drawn on layer with pathSymbol, and
	 * the first Directions object is copied field by field into the caller's directions object, so
	 * the object the caller holds is the one that gets filled. layerId is set to the layer's id,
	 * or 0 when no polyline was drawn, so getDirections can match it against relatedLayers. Any
	 * unserializing failure returns false.
	 */
	private boolean loadRouteFromCache(GraphicsLayer layer, Directions directions, JSONObject cache) {
		JSONObject dataJsonObject;

		try {

			if (!cache.has(DATA) || cache.isNull(DATA)) {
				dataJsonObject = null;
			} else {
				JSONObject data = cache.getJSONObject(DATA);
				if (!data.has(ROUTE_DATA) || data.isNull(ROUTE_DATA)) {
					Log.d(CACHE_TAG, "Unable to find routeData in the cache");
					return false;
				}
				dataJsonObject = data.getJSONObject(ROUTE_DATA);
			}

		} catch (JSONException e) {
			Log.d(CACHE_TAG, e.getMessage());
			dataJsonObject = null;
		}

		GenericMapDataSerializer serializer = new GenericMapDataSerializer();

		try {
			Object[] unserializedGraphics = serializer.unserialize(dataJsonObject);

			long graphicRouteId = 0;
			for (Object objectFromCache : unserializedGraphics) {
				if (objectFromCache instanceof Polyline) {
					Polyline route = (Polyline) objectFromCache;
					if (layer != null) {
						layer.addGraphic(new Graphic(route, pathSymbol));
						graphicRouteId = layer.getID();
					}
					break;
				}
			}

			for (Object objectFromCache : unserializedGraphics) {

				if (objectFromCache instanceof Directions) {
					Directions directionsFromCache = (Directions) objectFromCache;
					directions.directions = directionsFromCache.directions;
					directions.ETA = directionsFromCache.ETA;
					directions.language = directionsFromCache.language;
					directions.layerId = graphicRouteId;
					directions.legs = directionsFromCache.legs;
					directions.length = directionsFromCache.length;
					directions.lengthUnit = directionsFromCache.lengthUnit;
					directions.time = directionsFromCache.time;
					break;
				}

			}
			// The marker images for each leg are regenerated instead of being read from the cache.
			rebuildPNG(directions);

		} catch (Exception e) {
			Log.w(CACHE_TAG, "Unable to unserialize cached object, it may be corrupted or the type of map cached does not match with the current one");
			return false;
		}

		return true;
	}

	/**
	 * PNG is lossless, so the quality argument of 100 has no effect; Base64.DEFAULT inserts line
	 * breaks into the output string.
	 */
	private String getEncodedPNG(Bitmap iconBitmap) {

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] image = stream.toByteArray();
		return Base64.encodeToString(image, Base64.DEFAULT);
	}

	/**
	 * Hides every view layer, then shows the base again, so only the basemap stays visible. A
	 * hidden GPS layer also stops requestGPSToFirstMarkerLeg, and a hidden directions layer makes
	 * getCurrentDirectionsLayer skip it.
	 */
	@Override
	public void hideLayers() {
		Layer[] layers = mMapView.getLayers();
		for (Layer l : layers) {
			l.setVisible(false);
		}
		mMap.setVisible(true);
		if (gpsLayer != null) {
			gpsLayer.setVisible(false);
		}
	}

	/**
	 * Show all layers
	 */
	@Override
	public void showLayers() {

		// Unlike hideLayers, this tolerates a null layer array.
		Layer[] layers = mMapView.getLayers();
		if (layers != null) {
			for (Layer l : layers) {
				l.setVisible(true);
			}
		}
		mMap.setVisible(true);
		if (gpsLayer != null) {
			gpsLayer.setVisible(true);
		}
	}

	/**
	 * Each element's keys become string attributes of the marker, and only elements with a
	 * "geolocation" object produce a position. An "Error" status, or a point outside the base
	 * extent, clears the GPS layer and shows the matching message in a toast. Each accepted
	 * position also clears the layer before adding its marker, so the layer ends with at most the
	 * last accepted position. The GPS leg is requested after the loop, even after a JSON error.
	 */
	@Override
	public void setGPSLocation(JSONArray jsonArray) {

		Log.d(TAG, "calling setGPSLocation with: " + jsonArray);

		if (jsonArray == null) {
			Log.w(TAG, "jsonArray parameter is null, exiting method setGPSLocation");
			return;
		}

		// A fresh layer replaces gpsLayer, and the previous one leaves the view, on each call. It is added at
		// gpsLayerIndex only when the view holds more than one layer; otherwise the method ends without
		// drawing or routing.
		if (gpsLayer != null) {
			mMapView.removeLayer(gpsLayer);
		}
		gpsLayer = new GraphicsLayer();
		if (mMapView.getLayers() != null && mMapView.getLayers().length > 1) {
			mMapView.addLayer(gpsLayer, gpsLayerIndex);
		} else {
			Log.w(TAG, "No other layers found, not adding GPSLayer at this time");
			return;
		}

		try {

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Map<String, Object> markerAttributes = new HashMap<String, Object>();
				for (Iterator<?> it = jsonObject.keys(); it.hasNext();) {
					String keyStr = (String) it.next();
					markerAttributes.put(keyStr, jsonObject.getString(keyStr));
					Log.d(TAG, "jsonObject markerAttributes KEY: " + keyStr + " String :" + jsonObject.getString(keyStr));
				}

				if (jsonObject.has("geolocation")) {

					Log.d(TAG, "jsonObject has object: geolocation");

					JSONObject jsonObjectGeolocation = jsonObject.getJSONObject("geolocation");

					if (jsonObjectGeolocation.getString("Status").equalsIgnoreCase("Error")) {
						gpsLayer.removeAll();
						connectivityMessage(jsonObjectGeolocation.getString("ErrorMessage"));
						continue;
					}

					if (jsonObjectGeolocation.has("max:latitudey") && jsonObjectGeolocation.has("max:longitudex")) {
						Log.w(TAG, ">>>> if maxlatitude");
						double y = jsonObjectGeolocation.getDouble("max:latitudey");
						double x = jsonObjectGeolocation.getDouble("max:longitudex");

						Log.d(TAG, "geolocation has latitudey: " + y + " and  longitudex: " + x);

						// Coordinates arrive as WGS84 latitude and longitude and are projected
						// onto the map before the extent test.
						Point projectedPoint = (Point) GeometryEngine.project(new Point(x, y), externalSpatialReference, mapSpatialReference);

						if (!mMap.getFullExtent().contains(projectedPoint)) {
							gpsLayer.removeAll();
							connectivityMessage(jsonObjectGeolocation.getString("OutOfBoundMessage"));
							continue;
						}

						// gpsPoint is updated before adjustExtendView runs, so FIT and FITALL
						// frame the new position.
						gpsPoint = projectedPoint;
						adjustExtendView();

						Log.d(TAG, "GPS position found (latitude: " + y + ", longitude: " + x + "). Creating a marker...");

						PictureMarkerSymbol markerSymbol = new PictureMarkerSymbol(getMarker(gpsMarkerModel, null));

						markerAttributes.put("encodedPNG", getEncodedPNG(((BitmapDrawable) markerSymbol.getDrawable()).getBitmap()));
						// The element's position in the array becomes the marker's draw order.
						Graphic markerGraphic = new Graphic(projectedPoint, markerSymbol, markerAttributes, i);

						gpsLayer.removeAll();
						gpsLayer.addGraphic(markerGraphic);

						Log.d(TAG, "GPS position (latitude: " + y + ", longitude: " + x + ") marker created");

					} else {
						Log.w(TAG, "Unable to find geolocation(latitude, longitude) data to create a marker. Skipping.");
						continue;
					}
				}

			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		requestGPSToFirstMarkerLeg();
	}

	/**
	 * Create directions based on gpsLayer available and first marker
	 */
	private void requestGPSToFirstMarkerLeg() {

		// In the background, finds the visible directions layer, walks back through relatedLayers
		// to its marker layer, takes the first uid in that layer's index map as the destination,
		// and routes from the GPS marker to it. Nothing happens when the GPS layer is missing,
		// hidden, empty or uninitialized, when no directions layer is visible, or when the marker
		// layer cannot be found. Under the default serial AsyncTask executor, a call made from
		// inside another task runs after that task returns.
		new AsyncTask<Object, Integer, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				if (gpsLayer == null || !gpsLayer.isInitialized() || !gpsLayer.isVisible() || gpsLayer.getGraphicIDs() == null || gpsLayer.getGraphicIDs().length <= 0) {
					Log.w(TAG, "gps layer not ready to requestGPSToFirstMarkerLeg");
					return null;
				}

				gpsLayer.setVisible(true);

				long id = getCurrentDirectionsLayer();
				long idMarker = -1;
				// If several marker layers point at the same directions layer, the last one met
				// wins.
				for (Iterator<Map.Entry<Long, Long>> it = relatedLayers.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Long, Long> entry = it.next();
					if (entry.getValue().equals(id)) {
						idMarker = entry.getKey();
					}
				}
				if (idMarker == -1) {
					Log.w(TAG, "Unable to find a valid related (directions) layer");
					return null;
				}

				GraphicsLayer markerLayer = (GraphicsLayer) mMapView.getLayerByID(idMarker);
				if (markerLayer == null || !markerLayer.isInitialized() || !markerLayer.isVisible() || markerLayer.getGraphicIDs() == null
						|| markerLayer.getGraphicIDs().length <= 0) {
					Log.w(TAG, "Invalid marker layer");
					return null;
				}

				int uidMarker = -1;
				for (Map.Entry<String, LayerInfo> entry : layersInfo.entrySet()) {

					if (Long.parseLong(entry.getValue().internalLayerId) == idMarker) {
						// The first value of the index map is the first marker added by addLayer,
						// which is also the first stop of the full route.
						uidMarker = (Integer) entry.getValue().resourceIndexMarkerUidMap.values().iterator().next();
					}
				}

				if (uidMarker == -1) {
					Log.w(TAG, "Unable to find first marker on markers layer (" + idMarker + ")");
					return null;
				}

				GraphicsLayer directionsLayer = (GraphicsLayer) mMapView.getLayerByID(id);
				if (directionsLayer == null) {
					Log.w(TAG, "Unable to find directions layer (" + id + ")");
					return null;
				}

				Graphic gpsGraphic = gpsLayer.getGraphic(gpsLayer.getGraphicIDs()[0]);
				Point gpsPoint = (Point) gpsGraphic.getGeometry();
				// Both stops go to the routing service in WGS84 coordinates, as the full route's
				// stops do.
				gpsPoint = (Point) GeometryEngine.project(gpsPoint, mapSpatialReference, externalSpatialReference);
				StopGraphic gpsSG = new StopGraphic(gpsPoint, gpsGraphic.getAttributes());

				Graphic marker = markerLayer.getGraphic(uidMarker);
				Map<String, Object> markerAttributes = marker.getAttributes();
				// A blank address gets the placeholder "Location 1", written into the attribute
				// map that getAttributes returned.
				if (!markerAttributes.containsKey("formattedaddress") || markerAttributes.get("formattedaddress") == null
						|| markerAttributes.get("formattedaddress").toString().isEmpty()) {
					markerAttributes.put("formattedaddress", "Location 1");
				}
				Point markerPoint = (Point) marker.getGeometry();
				markerPoint = (Point) GeometryEngine.project(markerPoint, mapSpatialReference, externalSpatialReference);
				StopGraphic markerSG = new StopGraphic(markerPoint, markerAttributes);
				StopGraphic[] stopGraphics = new StopGraphic[] { gpsSG, markerSG };

				try {

					RouteResult routingResult = getRoutingResults(stopGraphics, locale, lengthUnit);

					if (routingResult == null || routingResult.getRoutes() == null) {
						Log.w(TAG, "Unable to retrieve GPS to first marker leg");
						onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
						return null;

					}
					if (routingResult.getRoutes().size() > 0) {
						Route route = routingResult.getRoutes().get(0);
						Directions gpsLegDirections = DirectionsParser.parseEsri(route, stopGraphics, id, locale.getLanguage(), lengthUnit.name(),
								currentLocationMessage);
						// Stored for the FITALL framing in adjustExtendView.
						gpsRouteEnvelope = route.getEnvelope();

						if (gpsLegDirections.legs.length > 0 && cachedDirections != null) {

							// Prepend the GPS leg to the cached directions legs

							DirectionsLeg firstLegFromGPS = gpsLegDirections.legs[0];
							// A GPS leg prepended before, from an earlier position, is taken off first.
							if (gpsDirections != null && cachedDirections.legs.length > 0 && cachedDirections.legs[0] == gpsDirections.legs[0]) {
								// Example: cached legs [A, B] with ETA 30 became [G1, A, B] with
								// ETA 35 when an earlier GPS leg G1 (ETA 5) was prepended. A new
								// leg G2 (ETA 7) first strips G1, giving [A, B] with ETA 30 again,
								// and then yields [G2, A, B] with ETA 37. The identity check on
								// legs[0] keeps a first leg that did not come from gpsDirections,
								// and the text strip requires the earlier GPS text to be the
								// prefix.
								cachedDirections.legs = Arrays.copyOfRange(cachedDirections.legs, 1, cachedDirections.legs.length);
								cachedDirections.directions = cachedDirections.directions.substring(gpsDirections.directions.length());
								cachedDirections.ETA = cachedDirections.ETA - gpsDirections.ETA;
								cachedDirections.length = cachedDirections.length - gpsDirections.length;
								cachedDirections.time = cachedDirections.time - gpsDirections.time;
							}
							gpsDirections = gpsLegDirections;
							DirectionsLeg[] newDirectionsLegs = new DirectionsLeg[cachedDirections.legs.length + 1];
							newDirectionsLegs[0] = firstLegFromGPS;
							for (int i = 1; i < newDirectionsLegs.length; i++) {
								newDirectionsLegs[i] = cachedDirections.legs[i - 1];
							}
							cachedDirections.legs = newDirectionsLegs;
							cachedDirections.directions = (gpsLegDirections.directions + cachedDirections.directions);
							cachedDirections.ETA = cachedDirections.ETA + gpsLegDirections.ETA;
							cachedDirections.length = cachedDirections.length + gpsLegDirections.length;
							cachedDirections.time = cachedDirections.time + gpsLegDirections.time;

						}

						// The layer is already added to mapView, need to add the gps leg to it now
						int[] graphicIDs = directionsLayer.getGraphicIDs();
						// Graphics tagged with type "GPS" are removed before the new leg is added,
						// so repeated positions do not pile up legs beside the main route.
						if (graphicIDs != null) {

							// Remove old GPS graphic
							ArrayList<Integer> itemsToRemove = new ArrayList<Integer>();
							for (int i = 0; i < graphicIDs.length; i++) {
								Graphic graphic = directionsLayer.getGraphic(directionsLayer.getGraphicIDs()[i]);

								if (graphic.getAttributes().containsKey("type") && graphic.getAttributes().get("type").equals("GPS")) {

									itemsToRemove.add(directionsLayer.getGraphicIDs()[i]);

								}
							}
							for (Integer uidToRemove : itemsToRemove) {
								directionsLayer.removeGraphic(uidToRemove);
							}
							// Finished removing old GPS Graphic
						}
						// Adding gps graphic to existing directions Graphic
						Map<String, Object> attributes = new HashMap<String, Object>();
						attributes.put("type", "GPS");
						directionsLayer.addGraphics(new Graphic[] { new Graphic(route.getRouteGraphic().getGeometry(), pathSymbol, attributes, 1) });
						// Only the GPS leg is reported; cachedDirections now holds the combined
						// legs for getDirections. When the service returns an empty route list, no
						// event is sent.
						EsriMap.this.onRouting(new RoutingEvent<>(RoutingEvent.Type.DONE, gpsLegDirections.legs[0]));
					}

				} catch (Exception e) {
					// Failures inside routing are logged and send no FAILED event.
					Log.e(TAG, "Unable to retrieve directions from the current position to the first marker");
					Log.e(TAG, e.getMessage());
				}
				return null;
			}
		}.execute(new Object[] { null });
	}

	/**
	 * Returns null when no map properties were sent, which callers report as FAILED. Each call
	 * reconfigures the shared routingService with the current service url and credentials. A token
	 * is set only when both the token and the referer are non-empty, and a token service url only
	 * when it is non-empty. The request runs on the calling thread, so callers run it inside
	 * AsyncTask work.
	 */
	private RouteResult getRoutingResults(StopGraphic[] stopGraphics, Locale locale, DirectionsLengthUnit lengthUnit) {

		if (mapProperties != null) {
			Log.d(TAG, "MapProperties, service: " + mapProperties.getEsriRouteService() + " - username: " + mapProperties.getUserName());
		} else {
			Log.w(TAG, "No map properties sent, unable to route");
			return null;
		}

		routingService.setRoutingServiceUrl(mapProperties.getEsriRouteService());
		UserCredentials credentials = new UserCredentials();
		credentials.setUserAccount(new String(mapProperties.getUserName()), new String(mapProperties.getUserPwd()));
		if (mapProperties.getToken() != null && !mapProperties.getToken().equals("") && mapProperties.getRefererService() != null
				&& !mapProperties.getRefererService().equals("")) {
			credentials.setUserToken(mapProperties.getToken(), mapProperties.getRefererService());
		}

		if (mapProperties.getTokenService() != null && !mapProperties.getTokenService().equals("")) {
			credentials.setTokenServiceUrl(mapProperties.getTokenService());
		}
		routingService.setUserCredentials(credentials);
		return routingService.getRoutingResult(stopGraphics, locale, lengthUnit);
	}

	/**
	 * Empties the view and both layer maps, then puts the base layer back at index 0 so the
	 * basemap remains. routeLayerId, gpsLayer and cachedDirections keep their values.
	 */
	@Override
	public void removeAllLayers() {
		mMapView.removeAll();
		layersInfo.clear();
		relatedLayers.clear();
		if ((mMap != null) && (mMapView.getLayerByID(mMap.getID()) == null)) {
			mMapView.addLayer(mMap, mMapIndex);
		}
	}

	/**
	 * Acts only when the internal id is above zero and the layer is still in the view; in that
	 * case the external id's entry and any related directions layer are removed as well. It is
	 * synchronized on this instance, like removeLayer(long), which background tasks call.
	 */
	@Override
	public synchronized void removeLayer(String externalLayerId) {

		LayerInfo layerInfo = layersInfo.get(externalLayerId);
		if (layerInfo == null) {
			Log.w(TAG, "Unable to find layer: "+externalLayerId+" to remove");
			return;
		}
		
		long id = Long.parseLong(layerInfo.internalLayerId);
		if (id > 0) {
			Layer layerToRemove = mMapView.getLayerByID(id);
			if (layerToRemove != null) {
				mMapView.removeLayer(layerToRemove);
				layersInfo.remove(externalLayerId);
				if (relatedLayers.containsKey(id)) {
					long relatedId = relatedLayers.get(id);
					Layer relatedLayerToRemove = mMapView.getLayerByID(relatedId);
					if (relatedLayerToRemove != null) {
						mMapView.removeLayer(relatedLayerToRemove);
					}
					relatedLayers.remove(id);
				}
			}
		}
	}

	/**
	 * Remove a specific layer, called IN BACKGROUND Discover and remove the one related (route)
	 * 
	 * @param id
	 */
	public synchronized void removeLayer(long id) {
		// Leaves layersInfo untouched, so addLayer can drop the old layer while keeping the
		// external id's entry. Ids of zero or less, such as a new entry's -1 or an empty
		// routeLayerId, are ignored.
		if (id > 0) {
			Layer layerToRemove = mMapView.getLayerByID(id);
			if (layerToRemove != null) {
				mMapView.removeLayer(layerToRemove);
				if (relatedLayers.containsKey(id)) {
					long relatedId = relatedLayers.get(id);
					Layer relatedLayerToRemove = mMapView.getLayerByID(relatedId);
					if (relatedLayerToRemove != null) {
						mMapView.removeLayer(relatedLayerToRemove);
					}
					relatedLayers.remove(id);
				}
			}
		}
	}

	/**
	 * Draws the model's drawable at its minimum size into a new ARGB bitmap and, when text is
	 * given, paints the text in white at the model's font size. The text is centred on the model
	 * width: a width of 30 and text 10 wide give x = 10. The baseline is the font spacing plus a
	 * tenth of half the height, so a 40-pixel model adds 2. Each call makes a fresh bitmap.
	 */
	private Drawable getMarker(MarkerModel marker, String text) {

		Drawable markerDrawable;
		Paint paint = new Paint();
		paint.setTextSize(marker.getFontSize());

		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		int markerId = context.getResources().getIdentifier(marker.getImagePath(), "drawable", context.getPackageName());
		markerDrawable = returnDrawableForDesiredDensity(markerId);

		markerDrawable.setBounds(0, 0, markerDrawable.getMinimumWidth(), markerDrawable.getMinimumHeight());

		Bitmap bitmap = Bitmap.createBitmap(markerDrawable.getMinimumWidth(), markerDrawable.getMinimumHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		markerDrawable.draw(canvas);
		if (text != null) {
			int xPos = (int) (marker.getWidth() / 2 - paint.measureText(text) / 2f);
			double height = paint.getFontSpacing() + marker.getHeight() / 2 * .1;
			canvas.drawText(text, xPos, (int) height, paint);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Grows the marker bounding box, treating a zero x/y pair as unset, so the first point seeds
	 * it. With all bounds zero, (10, 20) sets both min and max to (10, 20); a following (5, 25)
	 * lowers xmin to 5 and raises ymax to 25.
	 */
	private void reviewExtend(Point point) {
		double x = point.getX();
		double y = point.getY();
		if (xmin == 0 && ymin == 0) {
			xmin = x;
			ymin = y;
		}
		if (xmax == 0 && ymax == 0) {
			xmax = x;
			ymax = y;
		}

		if (xmin > x) {
			xmin = x;
		}
		if (ymin > y) {
			ymin = y;
		}
		if (xmax < x) {
			xmax = x;
		}
		if (ymax < y) {
			ymax = y;
		}
	}

	/**
	 * Replaces the bounding box with the envelope's corners projected from map to WGS84
	 * coordinates, instead of growing it.
	 */
	private void reviewExtend(Envelope envelope) {
		
		Point minPoint = (Point) GeometryEngine.project(new Point(envelope.getXMin(), envelope.getYMin()), mapSpatialReference, externalSpatialReference);
		Point maxPoint = (Point) GeometryEngine.project(new Point(envelope.getXMax(), envelope.getYMax()), mapSpatialReference, externalSpatialReference);
		
		xmin = minPoint.getX();
		ymin = minPoint.getY();
		xmax = maxPoint.getX();
		ymax = maxPoint.getY();
	}
	
	
	/**
	 * Projects the WGS84 box back to map coordinates and shows it inflated by 20% of its width and
	 * height, but only when both corners lie inside the base extent.
	 */
	private void refreshMapExtend() {
		Point minPoint = (Point) GeometryEngine.project(new Point(xmin, ymin), externalSpatialReference, mapSpatialReference);
		Point maxPoint = (Point) GeometryEngine.project(new Point(xmax, ymax), externalSpatialReference, mapSpatialReference);

		if (mMap.getFullExtent().contains(minPoint) && mMap.getFullExtent().contains(maxPoint)) {
			Envelope extent = new Envelope(minPoint.getX(), minPoint.getY(), maxPoint.getX(), maxPoint.getY());
			extent.inflate(extent.getWidth() * .20, extent.getHeight() * .20);
			mMapView.setExtent(extent);
		} else {
			Log.w(TAG, "Unable to update map extent, xmin/ymin or xmax/ymax out of the map bounds");
		}

	}

	@Override
	protected void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	/**
	 * Returns a promise at once. The background task builds the route, and onPostExecute then
	 * resolves the promise on the UI thread with the directions (or null) and the current cache.
	 * Routing events report DONE or FAILED alongside. The promise reaches the task through
	 * execute's parameters.
	 */
	@Override
	public Promise<Directions> getAllDirections(final String externalLayerId) {

		final Promise<Directions> promise = new Promise<Directions>();
		new AsyncTask<Object, Integer, Directions>() {

			Promise<Directions> promise;

			@Override
			protected void onPostExecute(Directions result) {
				if (promise != null) {
					Log.d(TAG, "Promise being resolved");
					promise.resolve(result, getCache());
				}
			}

			@Override
			protected Directions doInBackground(Object... params) {

				String externalLayerId = (String) params[0];
				promise = (Promise<Directions>) params[1];

				// An unknown external id sends FAILED and resolves the promise with null.
				if (!layersInfo.containsKey(externalLayerId) || layersInfo.get(externalLayerId) == null) {
					Log.w(TAG, "Invalid externalLayerId ("+externalLayerId+"), can't get directions to an invalid externalLayerId");
					EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
					return null;
				}

				LayerInfo layerInfo = layersInfo.get(externalLayerId);
				if (layerInfo == null) {
					Log.w(TAG, "Unable to find layer with externalLayerId " + externalLayerId + " to get directions from");
					return null;
				}
				long id = Long.parseLong(layerInfo.internalLayerId);
				GraphicsLayer markerLayer = (GraphicsLayer) mMapView.getLayerByID(id);

				GraphicsLayer directionsLayer = new GraphicsLayer();
				long directionsId = directionsLayer.getID();

				// The pairing is recorded before routing, so the marker layer points to this new
				// layer even when routing later fails, and removeLayer finds it by that id.
				relatedLayers.put(id, directionsId);

				// define paththickness
				// define pathcolor
				Integer pathThickness;
				Integer pathColor;
				if (mapProperties != null) {
					Log.d(TAG, "MapProperties, service: " + mapProperties.getEsriRouteService() + " - username: " + mapProperties.getUserName());
					pathThickness = mapProperties.getDirectionsPathWidth();
					String pathColorStr = mapProperties.getDirectionsPathColor();

					// The width falls back to 5 when it is missing or not positive; an unparseable
					// color string falls back to the default color.
					if (pathThickness == null || pathThickness <= 0) {
						pathThickness = pathThicknessDefault;
					}
					if (pathColorStr != null) {
						try {
							pathColor = Color.parseColor(pathColorStr);
						} catch (Exception e) {
							Log.d(TAG, "Error on process of parsing color: " + pathColorStr + ". Error: " + e.getMessage());
							pathColor = Color.parseColor(pathColorDefaultStr);
						}
					} else {
						pathColor = Color.parseColor(pathColorDefaultStr);
					}
				} else {
					// default path color
					pathThickness = pathThicknessDefault;
					pathColor = Color.parseColor(pathColorDefaultStr);
				}

				// Built before the cache check, because loadRouteFromCache draws with it.
				EsriMap.this.pathSymbol = new SimpleLineSymbol(pathColor, pathThickness);

				JSONObject cache = EsriMap.this.getCache();
				if (cache != null) {

					try {
						Log.d(CACHE_TAG, "The following cache is available: " + cache.toString());

						String cacheId = cache.getString(CACHEID);

						// The literal string "null" counts as no id. A match requires the stored
						// id to equal the currentCacheId set by the most recent addLayer.
						if (cacheId != null && !cacheId.isEmpty() && !cacheId.equals("null") && EsriMap.this.currentCacheId != null
								&& EsriMap.this.currentCacheId.equals(cacheId)) {

							Log.d(CACHE_TAG, "Found existing data cached");
							Directions directions = new Directions();

							if (loadRouteFromCache(directionsLayer, directions, cache)) {
								Log.d(CACHE_TAG, "Able to load routeLayer from cache");
								// The cached route takes the place of the previous route layer, as a
								// fetched one does.
								if (routeLayerId >= 0) {
									removeLayer(routeLayerId);
								}
								EsriMap.this.mMapView.addLayer(directionsLayer, routeLayerIndex);
								// routeEnvelope is not updated on this path, so FITALL keeps the
								// previous envelope.
								routeLayerId = directionsLayer.getID();

								EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.DONE, directions));
								EsriMap.this.cachedDirections = directions;
								requestGPSToFirstMarkerLeg();
								return directions;
							} else {
								Log.d(CACHE_TAG, "Unable to load routeLayer from cache, trying to request a new route");
							}

						}

					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
					}
				}

				Log.d(TAG, "The routes are not cached yet, so requesting it to server");

				// The previous route layer is removed and routeLayerId is cleared before any new
				// layer is added.
				if (routeLayerId >= 0) {
					removeLayer(routeLayerId);
					routeLayerId = -1;
				}

				Integer[] uids = new Integer[layerInfo.resourceIndexMarkerUidMap.size()];
				layerInfo.resourceIndexMarkerUidMap.values().toArray(uids);

				// With fewer than two markers there is nothing to route between. The empty
				// directions layer is still added and recorded, so getCurrentDirectionsLayer can
				// find it and the GPS leg to a single marker can still be requested.
				if (uids.length < 2) {
					Log.w(TAG, "Only " + uids.length + " markers provided on the layer " + externalLayerId + "(" + id + "), not requesting directions");
					EsriMap.this.mMapView.addLayer(directionsLayer, routeLayerIndex);
					routeLayerId = directionsLayer.getID();
					EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
					requestGPSToFirstMarkerLeg();
					return null;
				}

				StopGraphic[] stopGraphics = new StopGraphic[uids.length];

				// Started early when the GPS marker is ready. Under the serial executor it runs
				// after this task, when cachedDirections may already hold this task's result.
				if (gpsLayer != null && gpsLayer.isInitialized() && gpsLayer.isVisible() && gpsLayer.getGraphicIDs() != null
						&& gpsLayer.getGraphicIDs().length > 0) {
					requestGPSToFirstMarkerLeg();
				}

				// Stops follow the index map's order and are projected from map to WGS84
				// coordinates, so the resource order sets the route order.
				for (int i = 0; i < uids.length; i++) {

					Point point = (Point) GeometryEngine.project(markerLayer.getGraphic(uids[i]).getGeometry(), mapSpatialReference, externalSpatialReference);
					stopGraphics[i] = new StopGraphic(point, markerLayer.getGraphic(uids[i]).getAttributes());

				}

				try {

					RouteResult routingResult = getRoutingResults(stopGraphics, locale, lengthUnit);

					if (routingResult == null || routingResult.getRoutes() == null) {
						Log.w(TAG, "Unable to retrieve routing");
						EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
						return null;

					}
					if (routingResult.getRoutes().size() > 0) {
						Route route = routingResult.getRoutes().get(0);
						// The directions carry directionsId, which getDirections later compares
						// with the id stored in relatedLayers.
						Directions directions = DirectionsParser.parseEsri(route, stopGraphics, directionsId, locale.getLanguage(), lengthUnit.toString(),
								currentLocationMessage);
						logDirections("AFter Route Parsed", directions);
						// This graphic carries no "type" attribute, so the GPS cleanup in
						// requestGPSToFirstMarkerLeg leaves it in place.
						Graphic g = new Graphic(route.getRouteGraphic().getGeometry(), pathSymbol, 1);
						directionsLayer.addGraphics(new Graphic[] { g });
						EsriMap.this.mMapView.addLayer(directionsLayer, routeLayerIndex);

						routeLayerId = directionsLayer.getID();
						EsriMap.this.routeEnvelope = route.getEnvelope();

						// DONE is sent before the route is cached and before cachedDirections is
						// set.
						EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.DONE, directions));

						if (g.getGeometry() instanceof Polyline) {
							Polyline routeGraphic = (Polyline) g.getGeometry();
							// cacheRoute clears cachedDirections first and the next line sets it
							// again, so the GPS leg later prepends onto these directions.
							cacheRoute(routingResult, directions, stopGraphics, EsriMap.this.currentCacheId);
							EsriMap.this.cachedDirections = directions;
							EsriMap.this.rebuildPNG(directions);
						} else {
							Log.d(CACHE_TAG, "Unable to cache route and directions, route is not of type Polyline");
						}

						requestGPSToFirstMarkerLeg();
						return directions;
					}

				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

				// Reached when the service returns no routes or when an exception was thrown.
				Log.w(TAG, "Unable to get directions due to an unknown reason");
				EsriMap.this.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));

				return null;
			}

			// Stores the serialized route, directions and stops through setCache, stamped with
			// currentCacheId. A null result from either step leaves the cache as it was.
			private void cacheRoute(RouteResult routingResult, Directions directions, StopGraphic[] stopGraphics, String cacheId) {

				EsriMap.this.cachedDirections = null;
				JSONObject object = EsriMap.this.routingService.routingResultToJsonObject(routingResult, directions, stopGraphics, locale, lengthUnit);
				if (object == null) {
					Log.d(CACHE_TAG, "Unable to get jsonObject from route");
					return;
				}

				object = AbstractMap.prepareCache(object, EsriMap.this.currentCacheId);

				if (object == null) {
					Log.w(CACHE_TAG, "Unable to prepare cache, check messages above");
					return;
				}

				EsriMap.this.setCache(object);
			}

		}.execute(externalLayerId, promise);

		Log.d(TAG, "Promise being returned");
		return promise;
	}

	/**
	 * Gives each leg numbered origin and destination images based on its position: leg 0 gets "1"
	 * and "2", leg 1 gets "2" and "3". Legs with an index of -1 at either end keep their images,
	 * and null or empty directions are left alone.
	 */
	private void rebuildPNG(Directions directions) {

		Log.d(TAG, "Rebuilding PNG data for directions");
		if (directions == null || directions.legs == null || directions.legs.length <= 0) {
			Log.w(TAG, "The provided directions is null or does not contain any legs");
			return;
		}

		for (int i = 0; i < directions.legs.length; i++) {
			DirectionsLeg leg = directions.legs[i];
			if (leg.originIndex == -1 || leg.destinationIndex == -1) {
				continue;
			}

			String originLabel = Integer.toString(i + 1);
			PictureMarkerSymbol originSymbol = new PictureMarkerSymbol(getMarker(markerModel, originLabel));
			adjustMarkerAnchor(originSymbol);
			leg.originEncodedPNG = getEncodedPNG(((BitmapDrawable) originSymbol.getDrawable()).getBitmap());

			String destinationLabel = Integer.toString(i + 2);
			PictureMarkerSymbol destinationSymbol = new PictureMarkerSymbol(getMarker(markerModel, destinationLabel));
			adjustMarkerAnchor(destinationSymbol);
			leg.destinationEncodedPNG = getEncodedPNG(((BitmapDrawable) destinationSymbol.getDrawable()).getBitmap());
		}

	}

	/**
	 * Returns the first related directions layer that is in the view and visible, or -1 when there
	 * is none. When several qualify, the one returned depends on the ConcurrentHashMap's iteration
	 * order.
	 */
	public long getCurrentDirectionsLayer() {
		if (relatedLayers.size() > 0) {
			for (Iterator<Long> it = relatedLayers.values().iterator(); it.hasNext();) {
				long id = it.next();
				Layer layer = mMapView.getLayerByID(id);
				if (layer != null && layer.isVisible()) {
					return id;
				}

			}
		}

		return -1;
	}

	/**
	 * True when id belongs to a directions layer paired with some marker layer.
	 */
	public boolean isRelatedLayer(long id) {
		return relatedLayers.containsValue(id);
	}

	/**
	 * Returns the internal ids of all marker layers, parsed from layersInfo in its iteration
	 * order.
	 */
	public Long[] getLayers() {
		Long[] ids = new Long[layersInfo.values().size()];
		int i = 0;
		for (Iterator<LayerInfo> it = layersInfo.values().iterator(); it.hasNext(); i++) {
			ids[i] = Long.parseLong(it.next().internalLayerId);
		}

		return ids;
	}

	/**
	 * Looks up a single leg in cachedDirections without routing. The directions must belong to
	 * this layer's current directions layer, where 0 stands for no pairing. The marker is found by
	 * searchAttributes, and the leg whose destinationId equals the marker's "_id" is returned with
	 * the marker's current image. Any miss sends FAILED and returns null.
	 */
	@Override
	public DirectionsLeg getDirections(String externalLayerId, JSONObject searchAttributes) {

		LayerInfo layerInfo = layersInfo.get(externalLayerId);
		if (layerInfo == null) {
			Log.w(TAG, "Unable to find layer with externalLayerId " + externalLayerId + " to getDirections from");
			return null;
		}
		long id = Long.parseLong(layerInfo.internalLayerId);

		long idDirectionsLayer = 0;
		if (relatedLayers.containsKey(id)) {
			idDirectionsLayer = relatedLayers.get(id);
		}

		if (cachedDirections != null) {

 			if (cachedDirections.layerId != idDirectionsLayer) {
				Log.w(TAG, "Unable to retrieve directions from cache, invalid layer with externalLayerId " + externalLayerId + "(" + id + ")");
				return null;
			}

			Graphic markerGraphic = findMarkerTuple((GraphicsLayer) mMapView.getLayerByID(id), searchAttributes)[0];
			if (markerGraphic == null) {
				Log.w(TAG, "Unable to find the marker requested by query: " + searchAttributes.toString());
				super.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
				return null;
			}

			for (DirectionsLeg leg : cachedDirections.legs) {

				String destinationIndex = Integer.toString(leg.destinationIndex);
				// "_id" is read as a string and parsed as a long.
				if ((markerGraphic.getAttributeValue("_id") != null)
						&& (leg.destinationId == Long.parseLong((String) markerGraphic.getAttributeValue("_id")))) {

					leg.destinationEncodedPNG = (String) markerGraphic.getAttributeValue("encodedPNG");
					super.onRouting(new RoutingEvent<>(RoutingEvent.Type.DONE, leg));
					return leg;
				}

			}

		}

		Log.w(TAG, "Unable to retrieve directions from cache");
		super.onRouting(new RoutingEvent<Directions>(RoutingEvent.Type.FAILED, null));
		return null;
	}

	/**
	 * Scans graphics in getGraphicIDs order for the first one whose attributes match every search
	 * key, comparing string forms, so an attribute of 100 matches a search value of "100". Returns
	 * the match (or null) together with the graphic after it (or null when the match is last). An
	 * empty query matches the first graphic.
	 */
	private Graphic[] findMarkerTuple(GraphicsLayer layer, JSONObject searchAttributes) {

		Graphic g = null, ret = null;
		if (layer == null) {
			return null;
		}
		boolean found = false;
		int[] uids = layer.getGraphicIDs();

		int i = 0, nFound = 0;
		while (i < uids.length && !found) {
			g = layer.getGraphic(uids[i]);
			Map<String, Object> attrs = g.getAttributes();
			nFound = 0;
			@SuppressWarnings("unchecked")
			Iterator<String> it = searchAttributes.keys();
			while (it.hasNext()) {
				String key = it.next();
				try {
					String attributeValue = String.valueOf(attrs.get(key));
					String searchValue = searchAttributes.get(key).toString();
					if (attrs.containsKey(key) && attributeValue.equals(searchValue)) {
						nFound++;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			if (nFound == searchAttributes.length()) {// Marker with attribute
														// requested found
														// so stop looking for.
				found = true;
				if (i + 1 < uids.length) {
					ret = layer.getGraphic(uids[i + 1]); // get next marker also
				}
			}
			if (!found) {
				i++;
			}
		}

		if (!found) {
			g = null;
		}

		return new Graphic[] { g, ret };
	}

	/**
	 * Selects one marker, swaps its image and returns its index, image and WGS84 position. A
	 * non-negative "index" in the query is looked up in the index map first. An unknown index
	 * returns null. A known index with no graphic falls through to attribute matching only when
	 * the query has other keys. A selection also sets zoomStatus and reframes the view.
	 */
	@Override
	public MarkerInfo setMarkerSelected(String externalLayerId, JSONObject searchAttributes, boolean centralize) {

		LayerInfo layerInfo = layersInfo.get(externalLayerId);
		if (layerInfo == null) {
			Log.w(TAG, "Unable to find layer with externalLayerId " + externalLayerId + " to setMarkerSelected");
			return null;
		}
		long id = Long.parseLong(layerInfo.internalLayerId);

		GraphicsLayer layer = (GraphicsLayer) mMapView.getLayerByID(id);

		if (layer == null) {
			Log.w(TAG, "No layer found with externalLayerId: " + externalLayerId);
			return null;
		}

		if (searchAttributes == null) {
			Log.w(TAG, "Unable to find a marker, query is null");
			return null;
		}

		if (searchAttributes.length() == 0) {
			Log.w(TAG, "Unable to find a marker, query object has no length");
			return null;
		}

		// Selection is shown by the swapped image, so the layer's selection color is made
		// transparent.
		layer.setSelectionColor(Color.TRANSPARENT);

		int[] graphicIDs = layer.getGraphicIDs();
		int uid;

		MarkerInfo mi = null;

		try {

			if (searchAttributes.has("index") && (!searchAttributes.isNull("index")) && searchAttributes.getInt("index") >= 0) {

				Log.d(TAG, "Found index attribute on query, using index to find marker to be selected");

				Number uidNumber = layerInfo.resourceIndexMarkerUidMap.get(searchAttributes.getInt("index"));
				if (uidNumber == null) {
					Log.w(TAG, "Unable to setMarkerSelected, the (resource) index " + searchAttributes.getInt("index") + " provided by the query is invalid");
					return null;
				}
				uid = (Integer) uidNumber;
				Graphic markerGraphic = layer.getGraphic(uid);

				if (markerGraphic != null) {

					// Every selected marker gets its normal image back before all selections are
					// cleared.
					if (layer.getSelectionIDs() != null) {
						for (int selectedUid : layer.getSelectionIDs()) {
							switchMarker(layer, selectedUid, false);
						}
					}

					// unselect all graphics
					layer.setSelectedGraphics(layer.getGraphicIDs(), false);
					layer.setSelectedGraphics(new int[] { uid }, true);
					switchMarker(layer, uid, true);

					Point point = (Point) markerGraphic.getGeometry();
					point = (Point) GeometryEngine.project(point, mapSpatialReference, externalSpatialReference);
					mi = new MarkerInfo((Integer) markerGraphic.getAttributeValue("index"), (String) layer.getGraphic(uid).getAttributeValue("encodedPNG"),
							point.getY(), point.getX());

					// With centralize the view recenters on the marker. Otherwise a layer with one
					// marker is framed together with the GPS position (FIT), and a larger layer is
					// framed as a whole (FITALL). The point is projected back to map coordinates
					// because adjustExtendView works in map units.
					if (centralize) {
						currentSelectedPoint = new Point(point.getX(), point.getY());
						currentSelectedPoint = (Point) GeometryEngine.project(currentSelectedPoint, externalSpatialReference, mapSpatialReference);
						zoomStatus = Status.CENTRALIZE;
						adjustExtendView();
					} else {
						Integer[] indexes = getResourceIndexesFromMarkers(externalLayerId);
						if (indexes != null && indexes.length == 1) {
							// One marker only - selectedPoint
							currentSelectedPoint = new Point(point.getX(), point.getY());
							currentSelectedPoint = (Point) GeometryEngine.project(currentSelectedPoint, externalSpatialReference, mapSpatialReference);
							zoomStatus = Status.FIT;
						} else {
							zoomStatus = Status.FITALL;
						}
						adjustExtendView();
					}

					return mi;
				} else {
					if (searchAttributes.length() == 1) {
						Log.w(TAG, "Unable to find a marker (graphic) related to index: " + searchAttributes.getInt("index") + " for layer: " + externalLayerId
								+ "[" + id + "]");
						return null;
					}
					// searchAttributes has more attributes to search for,
					// continue searching by attributes
				}
			}

		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		int nFound = 0;
		boolean found = false;

		// Attribute matching walks the graphics in order. A match is selected if it is not
		// already, reported, and the view is extended to include it; the method returns as soon as
		// the match ends up selected. Before that, each earlier non-matching graphic that was
		// selected has been unselected; graphics after the match are not visited.
		for (int i = 0; i < graphicIDs.length; i++) {
			Graphic g = layer.getGraphic(graphicIDs[i]);

			Map<String, Object> attrs = g.getAttributes();
			@SuppressWarnings("unchecked")
			Iterator<String> entries = searchAttributes.keys();

			if (!found) {//I want to keep looking for markers
				String key;
				nFound = 0;
				while (entries.hasNext()) {
					key = entries.next();
					try {
						String attributeValue = String.valueOf(attrs.get(key));
						String searchValue = searchAttributes.get(key).toString();
						if (attrs.containsKey(key) && attributeValue.equals(searchValue)) {
							nFound++;
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}

				if (nFound == searchAttributes.length()) {
					if (!layer.isGraphicSelected(graphicIDs[i])) {
						layer.setSelectedGraphics(new int[] { graphicIDs[i] }, true);
						switchMarker(layer, graphicIDs[i], true);
					}
					g = layer.getGraphic(graphicIDs[i]);
					Point point = (Point) g.getGeometry();
					point = (Point) GeometryEngine.project(point, mapSpatialReference, externalSpatialReference);
					mi = new MarkerInfo((Integer) g.getAttributeValue("index"), (String) g.getAttributeValue("encodedPNG"), point.getY(), point.getX());
					adjustMapExtentToFitMarker(layer, graphicIDs[i]);
					
					if(layer.isGraphicSelected(graphicIDs[i])) {
						return mi;
					}
					found = true;
				}
			} 

			if(found || (!found && nFound != searchAttributes.length())) {
				if (layer.isGraphicSelected(graphicIDs[i])) {
					layer.setSelectedGraphics(new int[] { graphicIDs[i] }, false);
					switchMarker(layer, graphicIDs[i], false);
				}
			}
		}

		return mi;

	}

	/**
	 * Computes the marker's screen rectangle from its screen point, its symbol offset and half its
	 * size. When the rectangle's top is above the screen, it is shifted up by one more marker
	 * height plus the view's top. If the view's drawing rect does not contain the rectangle, the
	 * extent is set to the union of both, converted through toMapPoint.
	 */
	private void adjustMapExtentToFitMarker(GraphicsLayer layer, int uid) {

		Graphic markerGraphic = layer.getGraphic(uid);
		PictureMarkerSymbol pictureMarkerSymbol = (PictureMarkerSymbol) markerGraphic.getSymbol();
		if (markerGraphic != null) {

			Point markerScreenPoint = mMapView.toScreenPoint((Point) markerGraphic.getGeometry());
			Rect markerRect = new Rect(0, 0, (int) pictureMarkerSymbol.getWidth(), (int) pictureMarkerSymbol.getHeight());
			markerRect.offset((int) (markerScreenPoint.getX() - pictureMarkerSymbol.getOffsetX() - pictureMarkerSymbol.getWidth() / 2f),
					(int) (markerScreenPoint.getY() - pictureMarkerSymbol.getOffsetY() - pictureMarkerSymbol.getHeight() / 2f));

			if (markerScreenPoint.getY() - pictureMarkerSymbol.getOffsetY() - pictureMarkerSymbol.getHeight() / 2f < 0) {
				markerRect.offset(0, (int) -pictureMarkerSymbol.getHeight() - mMapView.getTop());
			}

			Rect drawingRect = new Rect();
			mMapView.getDrawingRect(drawingRect);
			if (!drawingRect.contains(markerRect)) {
				drawingRect.union(markerRect);
				Point topLeftMapPoint = mMapView.toMapPoint(new Point(drawingRect.left, drawingRect.top));
				Point bottomRightMapPoint = mMapView.toMapPoint(new Point(drawingRect.right, drawingRect.bottom));

				Envelope envelope = new Envelope(topLeftMapPoint.getX(), topLeftMapPoint.getY(), bottomRightMapPoint.getX(), bottomRightMapPoint.getY());
				mMapView.setExtent(envelope);

			}
		}

	}

	/**
	 * Swaps a marker between its normal and selected images and keeps its draw order in the
	 * "drawOrder" attribute. Selecting a marker with order 4 stores 4 and raises its order to
	 * Integer.MAX_VALUE; unselecting it restores 4. After the old offsets are copied, the Y offset
	 * is reset to half the new image height. The symbol is updated before the attributes, so the
	 * stored encodedPNG matches the image shown.
	 */
	private void switchMarker(GraphicsLayer layer, int selectedUid, boolean selected) {
		Graphic markerGraphic = layer.getGraphic(selectedUid);

		if (markerGraphic == null) {
			Log.w(TAG, "Can't find a marker with id " + selectedUid + " on internalLayer (" + layer.getID() + ") to be switched");
			return;
		}

		Map<String, Object> markerAttributes = markerGraphic.getAttributes();

		int drawOrder = markerGraphic.getDrawOrder();
		PictureMarkerSymbol markerSymbol = null;

		Object savedDrawOrder = markerGraphic.getAttributeValue("drawOrder");

		try {
			if (selected) {
				markerSymbol = new PictureMarkerSymbol(getMarker(selectedMarkerModel, (String) markerGraphic.getAttributeValue("label")));
				drawOrder = Integer.MAX_VALUE;
				if (savedDrawOrder == null) {
					markerAttributes.put("drawOrder", markerGraphic.getDrawOrder());
				}

			} else {
				markerSymbol = new PictureMarkerSymbol(getMarker(markerModel, (String) markerGraphic.getAttributeValue("label")));
				if (savedDrawOrder != null) {
					drawOrder = (Integer) savedDrawOrder;
				}
			}

			markerSymbol.setOffsetX(((PictureMarkerSymbol) markerGraphic.getSymbol()).getOffsetX());
			markerSymbol.setOffsetY(((PictureMarkerSymbol) markerGraphic.getSymbol()).getOffsetY());
			markerSymbol.setOffsetY(markerSymbol.getHeight() / 2f);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		layer.updateGraphic(selectedUid, markerSymbol);
		markerAttributes.put("encodedPNG", getEncodedPNG(((BitmapDrawable) markerSymbol.getDrawable()).getBitmap()));
		layer.updateGraphic(selectedUid, markerAttributes);
		layer.updateGraphic(selectedUid, drawOrder);
	}

	/**
	 * Returns the resource indexes in the index map's key order, or null for an unknown layer;
	 * setMarkerSelected treats a length of 1 as a single-marker layer.
	 */
	@Override
	public Integer[] getResourceIndexesFromMarkers(String externalLayerId) {

		LayerInfo layerInfo = layersInfo.get(externalLayerId);
		if (layerInfo == null) {
			Log.w(TAG, "Unable to find layer with externalLayerId " + externalLayerId + " to getResourceIndexesFromMarkers");
			return null;
		}

		Integer[] indexes = new Integer[layerInfo.resourceIndexMarkerUidMap.keySet().size()];
		layerInfo.resourceIndexMarkerUidMap.keySet().toArray(indexes);
		return indexes;
	}

	public SpatialReference getExternalSpatialReference() {
		return externalSpatialReference;
	}

	/**
	 * Both setters change the static references shared by all instances.
	 */
	public void setExternalSpatialReference(SpatialReference externalSpatialReference) {
		EsriMap.externalSpatialReference = externalSpatialReference;
	}

	public SpatialReference getMapSpatialReference() {
		return mapSpatialReference;
	}

	/**
	 * The routing service receives the reference when it is constructed, so it is rebuilt here.
	 */
	public void setMapSpatialReference(SpatialReference mapSpatialReference) {
		EsriMap.mapSpatialReference = mapSpatialReference;
		this.routingService = new EsriRoutingService(null, mapSpatialReference);
	}

	public TiledLayer getTileLayer() {
		return mMap;
	}

	/**
	 * On any status change, re-reads the base layer's spatial reference and rebuilds the routing
	 * service with it.
	 */
	@Override
	public void onStatusChanged(Object source, STATUS status) {
		mapSpatialReference = mMap.getDefaultSpatialReference();
		this.routingService = new EsriRoutingService(null, mapSpatialReference);
	}

	/**
	 * Shows message in a long toast centred on the screen, using the map view's context.
	 */
	private void connectivityMessage(String message) {
		Toast t = Toast.makeText(mMapView.getContext(), "", Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.setText(message);
		t.show();
	}

	/**
	 * Replaces the properties used for the route service url, the credentials and the route line
	 * style; without them getRoutingResults returns null.
	 */
	@Override
	public void sendMapProperties(JSONArray jsonArray) {
		mapProperties = new MapProperties(jsonArray);
	}

	/**
	 * Writes one warning line per leg with its indexes, its time and the first 15 characters of
	 * each leg image.
	 */
	private void logDirections(String where, Directions d) {

		Log.w(TAG, "Logging the directions info  as [" + where + "]");

		if (d == null) {
			Log.w(TAG, "as [" + where + "], directions = " + d);
			return;
		}

		if (d.legs == null) {
			Log.w(TAG, "as [" + where + "], directions.legs = " + d.legs);
			return;
		}

		String dumpInfo = null;
		for (int i = 0; i < d.legs.length; i++) {
			dumpInfo = "   i=" + i + ", originIndex=[" + d.legs[i].originIndex + "], destinationIndex=[" + d.legs[i].destinationIndex + "]"
					+ ", originEncodedPNG=[" + getPNGStringInfo(d.legs[i].originEncodedPNG) + "]" + ", destinationEncodedPNG=["
					+ getPNGStringInfo(d.legs[i].destinationEncodedPNG) + "]" + ", time=[" + d.legs[i].time + "]";
			Log.w(TAG, dumpInfo);
		}
	}

	/**
	 * Returns the first 15 characters when the trimmed string has at least 15; otherwise it
	 * returns the string unchanged, including null.
	 */
	private String getPNGStringInfo(String encodedPNG) {

		if (encodedPNG != null && encodedPNG.trim().length() >= 15) {
			return encodedPNG.substring(0, 15);
		} else {
			return encodedPNG;
		}
	}

	/**
	 * List form of the bounding-box update for [minX, minY, maxX, maxY] in map coordinates; it
	 * returns a new list. Zero pairs count as unset: starting from [0, 0, 0, 0], the point (3, 4)
	 * gives [3, 4, 3, 4], and then (1, 6) gives [1, 4, 3, 6].
	 */
	private ArrayList<Double> reviewExtend(double x, double y, ArrayList<Double> extend) {

		double minX = extend.get(0);
		double minY = extend.get(1);

		double maxX = extend.get(2);
		double maxY = extend.get(3);

		if (minX == 0 && minY == 0) {
			minX = x;
			minY = y;
		}
		if (maxX == 0 && maxY == 0) {
			maxX = x;
			maxY = y;
		}

		if (minX > x) {
			minX = x;
		}

		if (minY > y) {
			minY = y;
		}

		if (maxX < x) {
			maxX = x;
		}

		if (maxY < y) {
			maxY = y;
		}

		ArrayList<Double> returnExtend = new ArrayList<Double>();

		returnExtend.add(Double.valueOf(minX));
		returnExtend.add(Double.valueOf(minY));
		returnExtend.add(Double.valueOf(maxX));
		returnExtend.add(Double.valueOf(maxY));

		return returnExtend;
	}

	// Necessary so that map extent is always contained by layers extent
	private Envelope expandExtentViewUsingRouteEnvelope(Envelope rEnvelope){
		if(rEnvelope == null) {
			return null;
		}
		
		if (this.mMap.getFullExtent().contains(rEnvelope)) {
			return rEnvelope;
		}
		
		// Each side is clamped to the full extent: with a full extent from x 0 to 100 and a route
		// from -10 to 50, the result spans 0 to 50. An envelope already inside is returned as is,
		// and null stays null.
		Envelope fullExtentEnvelope = this.mMap.getFullExtent();
		double minX = rEnvelope.getXMin();
		double maxX = rEnvelope.getXMax();
		double minY = rEnvelope.getYMin();
		double maxY = rEnvelope.getYMax();
		double newMinX = minX < fullExtentEnvelope.getXMin() ? fullExtentEnvelope.getXMin() : minX;
		double newMaxX = maxX > fullExtentEnvelope.getXMax() ? fullExtentEnvelope.getXMax() : maxX;
		double newMinY = minY < fullExtentEnvelope.getYMin() ? fullExtentEnvelope.getYMin() : minY;
		double newMaxY = maxY > fullExtentEnvelope.getYMax() ? fullExtentEnvelope.getYMax() : maxY;
		
		return  new Envelope(newMinX, newMinY, newMaxX, newMaxY);
	}
	
	/**
	 * Sets the map extent according to zoomStatus. USERMOVE and EMPTY leave the view as it is, and
	 * FIT needs both a GPS point and a selected point.
	 */
	private void adjustExtendView() {
		if (zoomStatus == Status.USERMOVE) {
			return;
		}

		if (currentSelectedPoint != null && zoomStatus == Status.CENTRALIZE) {
			// Keeps the current visible size by taking corners 0 and 2 of the extent polygon as
			// opposite corners, then centres that box on the selected point.
			Polygon visibleArea = mMapView.getExtent();
			if (visibleArea != null) {
				Envelope extent = new Envelope(visibleArea.getPoint(0).getX(), visibleArea.getPoint(0).getY(), visibleArea.getPoint(2).getX(), visibleArea
						.getPoint(2).getY());
				extent.centerAt(currentSelectedPoint);
				mMapView.setExtent(extent);
			}
		} else if (gpsPoint != null && currentSelectedPoint != null && zoomStatus == Status.FIT) {

			ArrayList<Double> bounds = new ArrayList<Double>();
			bounds.add(Double.valueOf(0.0d));
			bounds.add(Double.valueOf(0.0d));
			bounds.add(Double.valueOf(0.0d));
			bounds.add(Double.valueOf(0.0d));

			bounds = reviewExtend(gpsPoint.getX(), gpsPoint.getY(), bounds);
			bounds = reviewExtend(currentSelectedPoint.getX(), currentSelectedPoint.getY(), bounds);

			Point minPoint = new Point(bounds.get(0).doubleValue(), bounds.get(1).doubleValue());
			Point maxPoint = new Point(bounds.get(2).doubleValue(), bounds.get(3).doubleValue());

			Envelope extent = new Envelope(minPoint.getX(), minPoint.getY(), maxPoint.getX(), maxPoint.getY());
			extent.inflate(extent.getWidth() * .20, extent.getHeight() * .20);
			mMapView.setExtent(extent);

		} else if (zoomStatus == Status.FITALL) {

			// FITALL prefers the clamped route envelope. Without one, it uses the marker box
			// projected to map coordinates and adds the GPS point unless that point is far away.
			// With a route, the clamped GPS leg envelope is merged in under the same nearness
			// test. The result is inflated by 20% of its width and height.
			Envelope virtualExtent = expandExtentViewUsingRouteEnvelope(routeEnvelope);
			if(virtualExtent == null) { // no routeEnvelope, calculate extent
				Point minPoint = (Point) GeometryEngine.project(new Point(xmin, ymin), externalSpatialReference, mapSpatialReference);
				Point maxPoint = (Point) GeometryEngine.project(new Point(xmax, ymax), externalSpatialReference, mapSpatialReference);

				virtualExtent = new Envelope(minPoint.getX(), minPoint.getY(), maxPoint.getX(), maxPoint.getY());

				if (gpsPoint != null) {
					if (!isGpsAway(minPoint.getX(), minPoint.getY(), maxPoint.getX(), maxPoint.getY(), gpsPoint)) {

						ArrayList<Double> bounds = new ArrayList<Double>();
						bounds.add(Double.valueOf(minPoint.getX()));
						bounds.add(Double.valueOf(minPoint.getY()));
						bounds.add(Double.valueOf(maxPoint.getX()));
						bounds.add(Double.valueOf(maxPoint.getY()));

						bounds = reviewExtend(gpsPoint.getX(), gpsPoint.getY(), bounds);

						Point virtualMinPoint = new Point(bounds.get(0).doubleValue(), bounds.get(1).doubleValue());
						Point virtualMaxPoint = new Point(bounds.get(2).doubleValue(), bounds.get(3).doubleValue());
						virtualExtent = new Envelope(virtualMinPoint.getX(), virtualMinPoint.getY(), virtualMaxPoint.getX(), virtualMaxPoint.getY());

					}
				}
			} else{
				Envelope virtualExtentForGPS = expandExtentViewUsingRouteEnvelope(gpsRouteEnvelope); 
			
				if (gpsPoint != null && virtualExtentForGPS != null) {
					if (!isGpsAway(virtualExtent.getXMin(), virtualExtent.getYMin(), virtualExtent.getXMax(), virtualExtent.getYMax(), gpsPoint)) {
						virtualExtent.merge(virtualExtentForGPS);
					}
				}
			}

			virtualExtent.inflate(virtualExtent.getWidth() * .20, virtualExtent.getHeight() * .20);
			mMapView.setExtent(virtualExtent);

		}

	}

	/**
	 * Widens the box by its own width and height on every side before the containment test. For x
	 * from 0 to 10 the test box spans -10 to 20, so a GPS x of 25 counts as away and an x of 15
	 * does not.
	 */
	private boolean isGpsAway(double minX, double minY, double maxX, double maxY, Point gps) {

		double dX = Math.abs(maxX - minX);
		double dY = Math.abs(maxY - minY);

		Envelope virtualEnvelope = new Envelope(minX - dX, minY - dY, maxX + dX, maxY + dY);
		return !virtualEnvelope.contains(gps);
	}

	/**
	 * Package-private setter. USERMOVE makes adjustExtendView stop reframing until another status
	 * is set, which setMarkerSelected does.
	 */
	void setZoomStatus(Status status) {
		zoomStatus = status;
	}

}
