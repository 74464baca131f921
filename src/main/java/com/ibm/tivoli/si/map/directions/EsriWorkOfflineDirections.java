/*
 * Builds cached route directions for a set of resources. The JSONObject overload reads
 * currentLocationMessage and localMapUrl from the options, opens the local tiled layer to get its
 * spatial reference, then passes control to the SpatialReference overload. That overload uses the
 * layer's full extent to extract resources from mapData, projects each one to WGS84 as a stop
 * graphic, asks EsriRoutingService for JSON directions, and wraps them with
 * AbstractMap.prepareCache under a UUID built from the resources. setMapProperties must be called
 * first, because the route service URL and credentials come from mapProperties.
 */
package com.ibm.tivoli.si.map.directions;

import android.util.Log;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.StopGraphic;
import com.ibm.tivoli.si.map.AbstractMap;
import com.ibm.tivoli.si.map.LocalizedResource;
import com.ibm.tivoli.si.map.RectD;
import com.ibm.tivoli.si.map.ResourceLocationExtractor;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsriWorkOfflineDirections extends WorkOfflineDirections {
    public static final String TAG = EsriWorkOfflineDirections.class.getName();

    /**
     * locale and lengthUnit are reset by setupLocale on each call to the SpatialReference
     * overload.
     */
    private Locale locale;
    private DirectionsLengthUnit lengthUnit;
    /**
     * Set only by the JSONObject overload. If the SpatialReference overload is called first, this
     * is null and it returns null.
     */
    private TiledLayer mMap;
    /**
     * Overwritten only when the options carry a non-empty message, so a message from an earlier
     * call is kept otherwise.
     */
    private String currentLocationMessage;

    @Override
    public JSONObject getDirectionsToCache(JSONArray mapData, JSONObject options) {
        String urlMap;
        SpatialReference mapSpatialReference = null;

        try {
            if (null != options && options.has("currentLocationMessage") && null != options.getString("currentLocationMessage") &&
                    !options.getString("currentLocationMessage").isEmpty()) {
                currentLocationMessage = options.getString("currentLocationMessage");
            }

            // Without a local map URL there is no layer to read a spatial reference from, so the
            // call ends with null.
            if (null == options || !options.has("localMapUrl") || null == options.getString("localMapUrl")
                    || options.getString("localMapUrl").isEmpty()) {
                Log.w(TAG, "Unable to retrieve SpatialReference to retrieve directions");
                return null;
            }
            urlMap = options.getString("localMapUrl");

            mMap       = new ArcGISLocalTiledLayer(urlMap, true);
            mapSpatialReference = mMap.getDefaultSpatialReference();

            // A missing reference is only logged here; the overload called next returns null for
            // it.
            if (mapSpatialReference == null) {
                Log.w(TAG, "Unable to retrieve default spatial reference from the map provided: " + urlMap);
            }
        } catch (JSONException ex) {
            Log.w(TAG, ex.getMessage());
            return null;
        }

        return getDirectionsToCache(mapData, mapSpatialReference);
    }

    public JSONObject getDirectionsToCache(JSONArray mapData, SpatialReference mapSpatialReference) {
        SpatialReference spatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);

        if (mapProperties == null || mapProperties.getEsriRouteService() == null
                || mapProperties.getEsriRouteService().isEmpty()) {
            Log.w(TAG, "Unable to get esri route service from MapProperties, missed calling sendMapProperties?");
            return null;
        }

        if (mapSpatialReference == null) {
            Log.w(TAG, "No spatial reference provided to getDirectionsToCache, unable to load map data");
            return null;
        }

        setupLocale();
        UserCredentials userCred = null;
        // Credentials are built only when mapProperties says the service needs authentication;
        // otherwise null is passed to the routing service.
        if (mapProperties.needServiceAuthentication()) {
            userCred =  new UserCredentials();
            userCred.setUserAccount(mapProperties.getUserName(), mapProperties.getUserPwd());
        }

        if (mMap == null || mMap.getFullExtent() == null) {
            Log.d(TAG, "Unable to create a map using the provided map file path");
            return null;
        }

        Envelope fullEnv = mMap.getFullExtent();
        // The envelope's min and max corners become the rectangle handed to
        // ResourceLocationExtractor.
        RectD currentEnvelope = new RectD(fullEnv.getXMin(), fullEnv.getYMin(), fullEnv.getXMax(), fullEnv.getYMax());
        ResourceLocationExtractor extractor = new ResourceLocationExtractor(currentEnvelope);
        LocalizedResource[] resources  = extractor.getLocalizedResources(mapData);
        StopGraphic[] markers = new StopGraphic[resources.length];

        for (int i = 0; i < resources.length; i++) {
            LocalizedResource resource = resources[i];
            // Each resource is projected from the map's spatial reference to WGS84 and keeps its
            // attributes, which DirectionsParser later reads as "_id", "index", "encodedPNG" and
            // "geolocation".
            Point projectedResourceLocation = (Point) GeometryEngine.project(new Point(resource.getX(), resource.getY()), mapSpatialReference, spatialReference);
            markers[i] = new StopGraphic(projectedResourceLocation, resource.getAttributes());
        }

        // The map's reference is passed as the output reference, so route geometry comes back in
        // map coordinates even though the stops are WGS84.
        EsriRoutingService esriRoute = new EsriRoutingService(mapProperties.getEsriRouteService(), mapSpatialReference, userCred);
        JSONObject results = esriRoute.generateRoutingResultToJsonObject(markers, locale, lengthUnit, currentLocationMessage);
        // results is null when routing fails or no route is found, and is passed on as it is.
        return AbstractMap.prepareCache(results, AbstractMap.generateUUID(resources));
    }

    private void setupLocale() {
        locale = Locale.getDefault();
        String country = locale.getCountry();
        // Only the US, LR and MM country codes get miles. Every other code, including an empty
        // one, gets kilometers; for example, a default locale of en_GB gives KILOMETERS.
        if (country.equals("US") || country.equals("LR") || country.equals("MM")) {
            lengthUnit = DirectionsLengthUnit.MILES;
        } else {
            lengthUnit = DirectionsLengthUnit.KILOMETERS;
        }
    }
}
