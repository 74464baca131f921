package com.ibm.tivoli.si.map.directions;

import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeaturesAsFeature;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteParameters;
import com.esri.core.tasks.na.RouteResult;
import com.esri.core.tasks.na.RouteTask;
import com.esri.core.tasks.na.StopGraphic;
import com.ibm.tivoli.si.map.cache.GenericMapDataSerializer;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Esri class responsible to connect to an Esri routing system and calculate the best routes.
 * The returning result from this service can be either a RouteResult esri class, or a JSONObject.
 *
 * If a valid mapSpatialReference, routingServiceUrl and marker collection are provided,
 * we should be able to call: generateRoutingResultToJsonObject(markerGraphics, locale, unit, currentLocationMessage);
 * to retrieve the JSONObject results containing the route information.
 */
public class EsriRoutingService {

    public static String TAG = EsriRoutingService.class.getName();
    private SpatialReference mapSpatialReference;
    private UserCredentials userCredentials;
    /**
     * Both constructors overwrite this default, so the value passed in is always the one used.
     */
    private String routingServiceUrl = "http://route.arcgis.com/arcgis/rest/services/World/Route/NAServer/Route_World";

    /**
     * Default constructor for routing service,
     * @param routingServiceUrl a string representing the URL to the routing service
     *                          desired to use with this instance.
     * @param mapSpatialReference a class representing the spacial reference where the map is
     *                            currently setup to use.
     */
    public EsriRoutingService(String routingServiceUrl, SpatialReference mapSpatialReference) {
        this.mapSpatialReference = mapSpatialReference;
        // No credentials are passed to the route task unless setUserCredentials is called.
        this.userCredentials = null;
        this.routingServiceUrl = routingServiceUrl;
    }

    /**
     * Initializes this Esri routing service object.
     *
     * @param routingServiceUrl a string representing the URL to the routing service
     *                          desired to use with this instance.
     * @param mapSpatialReference a class representing the spacial reference where the map is
     *                            currently setup to use.
     * @param userCredentials a class containing the credential of the user to access
     *                        the service URL.
     */
    public EsriRoutingService(String routingServiceUrl, SpatialReference mapSpatialReference,
                              UserCredentials userCredentials) {
        this.mapSpatialReference = mapSpatialReference;
        this.userCredentials = userCredentials;
        this.routingServiceUrl = routingServiceUrl;
    }

    public SpatialReference getMapSpatialReference() {
        return mapSpatialReference;
    }

    public void setMapSpatialReference(SpatialReference mapSpatialReference) {
        this.mapSpatialReference = mapSpatialReference;
    }

    public UserCredentials getUserCredentials() {
        return userCredentials;
    }

    public void setUserCredentials(UserCredentials userCredentials) {
        this.userCredentials = userCredentials;
    }

    public String getRoutingServiceUrl() {
        return routingServiceUrl;
    }

    public void setRoutingServiceUrl(String routingServiceUrl) {
        this.routingServiceUrl = routingServiceUrl;
    }

    /**
     * Method that connects to a routing service utilizing the set of markers to define
     * the waypoints, after that a RouteResult is returned.
     * @param markerGraphics an array representing the various waypoints.
     * @param locale a class containing the language information for the directions.
     * @param unit the unit of length to use on the results
     * @return a RouteResult object containing the various routes for the given waypoints.
     */
    public RouteResult getRoutingResult(StopGraphic[] markerGraphics, Locale locale, // NOSONAR
                                        DirectionsLengthUnit unit) {

        // Returns null instead of throwing when the URL is null or empty, when the spatial
        // reference is null, or when the request fails. Callers must check for null.
        RouteResult result = null;

        if (routingServiceUrl == null || routingServiceUrl.isEmpty()) {
            Log.w(TAG, "Provided routingServiceUrl is null or empty");
            return result;
        }

        if (mapSpatialReference == null) {
            Log.w(TAG, "Provided mapSpatialReference is null");
            return result;
        }

        try {
            // A new task is created on every call, so setter changes apply from the next call.
            RouteTask solveTask = RouteTask.createOnlineRouteTask(routingServiceUrl, userCredentials);
            RouteParameters routeParams = solveTask.retrieveDefaultRouteTaskParameters();
            NAFeaturesAsFeature stopFeatures = new NAFeaturesAsFeature();
            // Stops are sent in markerGraphics order, and DirectionsParser maps legs back to
            // graphics by that same index.
            stopFeatures.setFeatures(markerGraphics);
            stopFeatures.setCompressedRequest(true);

            // locale.toString() gives forms like "en_US" for Locale.US.
            routeParams.setDirectionsLanguage(locale.toString());
            routeParams.setStops(stopFeatures);
            routeParams.setReturnStops(true);
            routeParams.setReturnRoutes(true);
            routeParams.setDirectionsLengthUnit(unit);
            // COMPLETE output provides the maneuver text and types that DirectionsParser reads.
            routeParams.setDirectionsOutputType(DirectionsOutputType.COMPLETE);

            // Output geometry comes back in the map's spatial reference, ready to draw on that
            // map.
            routeParams.setOutSpatialReference(mapSpatialReference);

            // calculate route
            result = solveTask.solve(routeParams);

        } catch (Exception e) {
            // The exception is logged and swallowed, so result stays null.
            Log.e(TAG, "Found problems getting directions. ");
            Log.e(TAG, " Error Thrown: " + e + "\n Message: " + e.getMessage());
        }

        return result;
    }

    /**
     * Method that connects to a routing service utilizing the set of markers to define
     * the waypoints, after that a JSONObject is returned.
     * @param markerGraphics an array representing the various waypoints.
     * @param locale a class containing the language information for the directions.
     * @param unit the unit of length to use on the results
     * @param currentLocationMessage a message containing the information what is the location
     *                               of the user when async.
     * @return a JSONObject object containing the various routes for the given waypoints.
     */
    public JSONObject generateRoutingResultToJsonObject(StopGraphic[] markerGraphics, Locale locale,
                                                           DirectionsLengthUnit unit, String currentLocationMessage) {
        // A null result from getRoutingResult passes through and gives a null JSONObject.
        return routingResultToJsonObject(
                getRoutingResult(markerGraphics, locale, unit), markerGraphics,
                locale, unit, currentLocationMessage);
    }

    /**
     * Converts a routing result into a JSONObject, parsing the directions of the first route.
     *
     * @param result the routing result object containing all the information of the routes
     *               this should have been obtained using getRoutingResult.
     * @param markerGraphics an array representing the various waypoints.
     * @param locale a class containing the language information for the directions.
     * @param currentLocationMessage a message containing the information what is the location
     *                               of the user when async.
     * @return a JSONObject object containing the various routes for the given waypoints.
     */
    public JSONObject routingResultToJsonObject(RouteResult result, StopGraphic[] markerGraphics,
                                                Locale locale, DirectionsLengthUnit unit,
                                                String currentLocationMessage) {
        // Only the first route is used. Null is returned when there is no route or its geometry is
        // not a Polyline.
        JSONObject resultObject = null;

        if (result != null && result.getRoutes().size() >= 1) {
            Route r = result.getRoutes().get(0);
            Geometry geometry = r.getRouteGraphic().getGeometry();
            // layerId is always -1 here. locale.getLanguage() gives codes like "en", and
            // unit.toString() decides whether lengths are in miles.
            Directions direction = DirectionsParser.parseEsri(r, markerGraphics, -1,
                    locale.getLanguage(),unit.toString(), currentLocationMessage);
            if (geometry instanceof Polyline) {
                Polyline polyline = (Polyline) geometry;
                GenericMapDataSerializer serializer = new GenericMapDataSerializer();
                resultObject = serializer.serialize(polyline, direction);
            } else {
                Log.d(TAG, "Unable to convert routing result to jsonObject, route is not of type Polyline");
            }

        } else {
            // markerGraphics must be non-null even here, because its length is logged.
            Log.d(TAG, "No routes available with marker count length ["
                    + markerGraphics.length + "]");
        }
        return resultObject;
    }

    /**
     * Converts a routing result and already parsed directions into a JSONObject,
     * clearing the PNGs of the directions legs before serializing.
     *
     * @param result the routing result object containing all the information of the routes
     *               this should have been obtained using getRoutingResult.
     * @param markerGraphics an array representing the various waypoints.
     * @param locale a class containing the language information for the directions.
     * @return a JSONObject object containing the various routes for the given waypoints.
     */
    public JSONObject routingResultToJsonObject(RouteResult result, Directions directions,
                                                StopGraphic[] markerGraphics,
                                                Locale locale, DirectionsLengthUnit unit) {
        // Same as the other overload, but it uses already-parsed directions and changes the passed
        // object in place.
        JSONObject resultObject = null;

        if (result != null && result.getRoutes().size() >= 1) {
            Route r = result.getRoutes().get(0);
            Geometry geometry = r.getRouteGraphic().getGeometry();
            if (geometry instanceof Polyline) {
                Polyline polyline = (Polyline) geometry;
                GenericMapDataSerializer serializer = new GenericMapDataSerializer();
                // PNGs are cleared before serializing, so they are missing from the JSON and also
                // from the caller's Directions afterwards.
                removeDirectionsPNG(directions);
                resultObject = serializer.serialize(polyline, directions);
            } else {
                Log.d(TAG, "Unable to convert routing result to jsonObject, route is not of type Polyline");
            }

        } else {
            Log.d(TAG, "No routes available with marker count length ["
                    + markerGraphics.length + "]");
        }
        return resultObject;
    }

    /**
     * Removes the PNG information from the directions object.
     * @param direction the direction object whose leg PNGs are cleared.
     */
    private void removeDirectionsPNG(Directions direction) {
        // A null object, null legs or an empty leg array leaves nothing to clear.
        if (direction == null || direction.legs == null || direction.legs.length <= 0) {
            Log.w(TAG, "The provided directions is null or does not contain any legs");
            return;
        }

        for (DirectionsLeg leg : direction.legs) {
            // Only legs with both indices resolved lose their PNGs, which are set to empty
            // strings. A leg with either index at -1 keeps them.
            if (leg.originIndex != -1 && leg.destinationIndex != -1) {
                // got a pair of stop points
                leg.destinationEncodedPNG = "";
                leg.originEncodedPNG = "";
            }

        }
    }

}
