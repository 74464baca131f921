package com.ibm.tivoli.si.map.directions;

import com.ibm.tivoli.si.map.MapProperties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract class responsible to calculate the offline routes
 * between the markers for this project, the implementation must return
 * using the abstract method the JSON representation containing this information.
 *
 */
public abstract class WorkOfflineDirections {

    /**
     * Access to the map properties that this library should use to retrieve
     * the directions.
     */
    protected MapProperties mapProperties;

    /**
     * Method called to get the directions of the markers to be cached.
     * @param data a JSONArray containing the location of the markers to use at the object
     *             map data.
     * @param params a JSONObject containing the parameters that should be used while
     *               retrieving this information, this last parameter is optional and
     *               can be null.
     * @return a JSONObject containing the cache information of the markers in a serializable
     *          way.
     */
    abstract public JSONObject getDirectionsToCache(JSONArray data, JSONObject params);

    /**
     * This can be used to populate the mapProperties object variable,
     * required to retrieve the service properties when accessing the services.
     * @param mapProperties The mapProperties object to set in this routing service so you
     *                      will be able to connect to the appropriate service to get
     *                      the directions of this project.
     */
    public void setMapProperties(MapProperties mapProperties) {
        // This must be set before directions are requested. EsriWorkOfflineDirections returns null
        // while it is null or has no route service, and subclasses read the protected field
        // directly.
        this.mapProperties = mapProperties;
    }
}
