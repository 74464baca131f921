/*
 * Drives MapPlugin's esri: actions through the app driver, using an empty tile package in a
 * temporary folder, and reads the outcome off the MapView that sits beside the web view. Each test
 * starts with bridgeConstructor and showMap. workOrders then runs init, sendMapProperties and
 * addLayer in that order, which the later actions rely on. The tests cover showing and hiding the
 * map and its layers, markers sorted by latitude, marker selection, routing through the markers
 * with a cache the page can hand back, the GPS location, taps and pans, reloading by new
 * parameters, and refused calls. Route lengths are checked against a haversine distance in
 * kilometres or miles.
 */
package com.ibm.tivoli.si.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.ibm.tivoli.si.map.directions.EsriWorkOfflineDirections;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.apache.cordova.AppDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapPluginTest {
    /** Three work orders inside the map (Web Mercator metres) and one outside it. */
    static final String RESOURCES = "[{\"_id\":\"101\",\"wonum\":\"1001\",\"longitudex\":-10880712.1,\"latitudey\":3537942.4},"
            + "{\"_id\":\"102\",\"wonum\":\"1002\",\"longitudex\":-10875914.3,\"latitudey\":3542170.6},"
            + "{\"_id\":\"103\",\"wonum\":\"1003\",\"longitudex\":-10884819.8,\"latitudey\":3531860.3},"
            + "{\"_id\":\"104\",\"wonum\":\"1004\",\"longitudex\":30000000,\"latitudey\":3531860.3}]";
    /** The same places in degrees: longitude, latitude. */
    static final double[][] DEGREES = {{-97.7431, 30.2672}, {-97.7, 30.3}, {-97.78, 30.22}};
    /**
     * %s takes the latitude, with the longitude fixed at -97.75. A latitude of 89.5 lies outside
     * the map and brings up the OutOfBoundMessage.
     */
    static final String GPS = "[{\"geolocation\":{\"Status\":\"OK\",\"max:latitudey\":%s,\"max:longitudex\":-97.75,\"OutOfBoundMessage\":\"Out of the map\"}}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppDriver app;
    private File tilePackage;

    /**
     * Page-side map properties holding a route service URL and credentials. An empty URL gives a
     * map that cannot route by itself.
     */
    static String properties(String routeService) {
        return "[{\"si.map.esri.routeService\":{\"json\":{\"propertyValue\":\"" + routeService + "\"}},"
                + "\"si.map.esri.username\":{\"json\":{\"propertyValue\":\"user\"}},\"si.map.esri.password\":{\"json\":{\"propertyValue\":\"secret\"}}}]";
    }

    /**
     * An empty provider URL, the tile package as a file URL, and the label that the GPS leg
     * departs from.
     */
    private String bridge(File tiles) {
        return "[{\"providerUrl\":\"\",\"specificParameters\":{\"localMapUrl\":\"file://" + tiles + "\",\"currentLocationMessage\":\"You are here\"}}]";
    }

    /**
     * Every action goes to MapPlugin with the esri: prefix, so map("init", "[]") calls esri:init.
     */
    private List<String> map(String method, String args) {
        return app.call("MapPlugin", "esri:" + method, args);
    }

    /**
     * Parses from the first '{' of the line, which drops the "MapPlugin<n> OK " prefix.
     */
    private static JSONObject answer(List<String> lines, int index) throws Exception {
        String line = lines.get(index);
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    @Before
    public void start() throws Exception {
        // An empty file is enough for bridgeConstructor, while a path that does not exist is
        // refused.
        tilePackage = folder.newFile("world.tpk");
        app = new AppDriver();
        // bridgeConstructor is call 1 and showMap call 2, so a test's first call through map() is
        // number 3.
        assertEquals(List.of("MapPlugin1 OK \"OK\""), map("bridgeConstructor", bridge(tilePackage)));
        map("showMap", "[0,0,320,240]");
    }

    /** The map initialized, with routing settings and the work orders' layer. */
    private void workOrders() {
        map("init", "[]");
        map("sendMapProperties", properties("https://route.example/Route"));
        map("addLayer", "[" + RESOURCES + ",\"workorders\",-1]");
    }

    private MapView mapView() {
        // The map view is the second child of the web view's grandparent; showMap puts it over the
        // web view.
        return (MapView) ((ViewGroup) app.webView().getParent().getParent()).getChildAt(1);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void aMissingTilePackageIsRefused() {
        List<String> answer = map("bridgeConstructor", bridge(new File(folder.getRoot(), "none.tpk")));
        // Number 3 because start made two calls. The message id names the missing tile package.
        assertTrue(answer.toString(), answer.get(0).startsWith("MapPlugin3 ERROR {\"messageId\":\"localMapUrlDontExist\""));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void showMapPutsTheMapOverTheWebViewAndHideMapHidesIt() {
        MapView view = mapView();
        assertEquals(View.VISIBLE, view.getVisibility());
        // hdpi has density 1.5, so the 320 width given to showMap becomes 480 pixels.
        assertEquals(480, view.getWidth());
        map("hideMap", "[]");
        assertEquals(View.GONE, view.getVisibility());
        map("showMap", "[0,0,320,240]");
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void initReportsTheStatusToThePage() throws Exception {
        // init answers OK and then posts its status to the page's MapHandler through a javascript:
        // URL.
        assertEquals(List.of("MapPlugin3 OK \"OK\"", "url javascript: window.WL.application['platform.handlers.MapHandler']"
                + ".onStatusChanged({\"status\":\"INITIALIZED\",\"type\":\"onStatusChanged\"})"), map("init", "[]"));

        map("bridgeConstructor", bridge(tilePackage));
        // A fresh bridge over a deleted tile package makes the next init fail with message id
        // esriError.
        assertTrue(tilePackage.delete());
        String failed = map("init", "[]").get(1);
        assertTrue(failed, failed.contains("\"status\":\"INITIALIZATION_FAILED\",\"messageId\":\"esriError\""));
    }

    @Test
    public void addLayerMakesOneMarkerPerResourceInsideTheMapSortedNorthFirst() throws Exception {
        workOrders();
        // Layer 0 is the base map and layer 1 holds the work orders' markers.
        GraphicsLayer layer = (GraphicsLayer) mapView().getLayers()[1];
        int[] ids = layer.getGraphicIDs();
        // Four resources, but 1004's longitude of 30000000 lies outside the map, so only three
        // markers.
        assertEquals(3, ids.length);
        // draw order follows latitude: 102 (north), 101, 103
        assertEquals("102", layer.getGraphic(ids[1]).getAttributeValue("_id"));
        // The ids keep resource order 101, 102, 103, yet 102 draws first because it is furthest
        // north (3542170.6), then 101, then 103.
        assertTrue(layer.getGraphic(ids[1]).getDrawOrder() < layer.getGraphic(ids[0]).getDrawOrder());
        assertTrue(layer.getGraphic(ids[0]).getDrawOrder() < layer.getGraphic(ids[2]).getDrawOrder());
        // The answer maps each resource index to its marker uid, here 0, 1 and 2.
        assertEquals(List.of("MapPlugin6 OK {\"0\":0,\"1\":1,\"2\":2}"), map("getResourceIndexesFromMarkers", "[\"workorders\"]"));

        // the same layer again takes the place of the first; north-west still sorts before south-east
        map("addLayer", "[[{\"_id\":\"201\",\"longitudex\":-10884819.8,\"latitudey\":3542170.6},"
                + "{\"_id\":\"202\",\"longitudex\":-10875914.3,\"latitudey\":3531860.3}],\"workorders\",-1]");
        // Still two layers: the base map and the new workorders layer.
        assertEquals(2, mapView().getLayers().length);
        layer = (GraphicsLayer) mapView().getLayers()[1];
        ids = layer.getGraphicIDs();
        // 201 lies north of 202 (3542170.6 against 3531860.3), so it gets the lower draw order.
        assertTrue(layer.getGraphic(ids[0]).getDrawOrder() < layer.getGraphic(ids[1]).getDrawOrder());
    }

    @Test
    public void setMarkerSelectedByIndexAndByAttributes() throws Exception {
        workOrders();
        // Index 1 is resource 1002. The answer gives its position in degrees, not in the metres
        // the layer was given.
        JSONObject byIndex = answer(map("setMarkerSelected", "[\"workorders\",{\"index\":1},true]"), 0);
        assertEquals(1, byIndex.getInt("index"));
        assertEquals(DEGREES[1][0], byIndex.getDouble("longitudex"), 1e-6);
        assertEquals(DEGREES[1][1], byIndex.getDouble("latitudey"), 1e-6);
        byte[] png = Base64.decode(byIndex.getString("encodedPNG"), Base64.DEFAULT);
        // encodedPNG is the marker image in Base64, and it decodes to a bitmap 40 pixels wide.
        assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // Selecting by attributes finds the marker whose wonum is 1003, which is resource index 2.
        JSONObject byAttributes = answer(map("setMarkerSelected", "[\"workorders\",{\"wonum\":\"1003\"},false]"), 0);
        assertEquals(2, byAttributes.getInt("index"));
        assertEquals(DEGREES[2][1], byAttributes.getDouble("latitudey"), 1e-6);
    }

    /**
     * Haversine distance with a mean Earth radius of 6371.0088 km, where a and b are {longitude,
     * latitude} in degrees. DEGREES[0] to DEGREES[1] comes to about 5.5 km.
     */
    static double kilometers(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0088 * Math.asin(Math.sqrt(h));
    }

    /** The length expected in the unit that the directions name. */
    static double length(JSONObject directions, double kilometers) throws Exception {
        // 1.609344 km to the mile, so 5.5 km is about 3.42 miles.
        return directions.getString("lengthUnit").equals("MILES") ? kilometers / 1.609344 : kilometers;
    }

    @Test
    public void getAllDirectionsRoutesThroughTheMarkersAndAnswersTheCache() throws Exception {
        workOrders();
        List<String> lines = map("getAllDirections", "[\"workorders\"]");
        JSONObject directions = answer(lines, 0);
        JSONArray legs = directions.getJSONArray("legs");
        // Three stops give two legs, 101 to 102 and 102 to 103.
        assertEquals(2, legs.length());
        for (int i = 0; i < 2; i++) {
            // Each leg's length must match the haversine distance between its stops to within
            // 1e-3, in the unit the answer names.
            assertEquals(length(directions, kilometers(DEGREES[i], DEGREES[i + 1])), legs.getJSONObject(i).getDouble("length"), 1e-3);
            assertEquals(101 + i, legs.getJSONObject(i).getLong("originId"));
            assertEquals(102 + i, legs.getJSONObject(i).getLong("destinationId"));
        }
        // leg times are durations in minutes, which add up to the route's
        assertEquals(directions.getDouble("time"), legs.getJSONObject(0).getDouble("time") + legs.getJSONObject(1).getDouble("time"), 1e-6);
        // The cache id joins the stop ids in route order.
        assertEquals("101,102,103", directions.getJSONObject("cache").getString("cacheId"));
        // The second answer line posts the same directions to the page as an onMapEvent.
        assertTrue(lines.get(1).contains(".onMapEvent({\"directions\":"));
        // After routing, the markers' layer holds a single graphic.
        assertEquals(1, ((GraphicsLayer) mapView().getLayers()[1]).getGraphicIDs().length);

        // a route from the cache, then one from the server: one route is drawn
        map("getAllDirections", "[\"workorders\",{\"cache\":" + directions.getJSONObject("cache") + "}]");
        map("getAllDirections", "[\"workorders\",{\"cache\":{\"cacheId\":\"other\"}}]");
        // Base map, markers and one route layer: the second route takes the first one's place
        // rather than adding another.
        assertEquals(3, mapView().getLayers().length);

        // a new map, which cannot route, answers the same directions from the cache that the page gives back
        map("bridgeConstructor", bridge(tilePackage));
        map("init", "[]");
        // An empty route service URL, so this map cannot route, and without a cache
        // getAllDirections only answers OK.
        map("sendMapProperties", properties(""));
        map("addLayer", "[" + RESOURCES + ",\"workorders\",-1]");
        // Only the text after the call number is compared, since that number keeps growing.
        assertEquals("OK \"OK\"", map("getAllDirections", "[\"workorders\"]").get(0).split(" ", 2)[1]);
        JSONObject cached = answer(map("getAllDirections", "[\"workorders\",{\"cache\":" + directions.getJSONObject("cache") + "}]"), 0);
        // Marker images are stripped from both sides, so only the routing data must match the
        // first route's legs.
        assertEquals(legs.toString().replaceAll("\"(origin|destination)EncodedPNG\":\"[^\"]*\",?", ""),
                cached.getJSONArray("legs").toString().replaceAll("\"(origin|destination)EncodedPNG\":\"[^\"]*\",?", ""));
    }

    @Test
    public void getDirectionsAnswersTheLegToAMarker() throws Exception {
        workOrders();
        map("getAllDirections", "[\"workorders\"]");
        // With the route known, the leg that ends at 102 starts at 101, the stop before it.
        List<String> lines = map("getDirections", "[\"workorders\",{\"_id\":\"102\"}]");
        JSONObject leg = answer(lines, 0);
        assertEquals(101, leg.getLong("originId"));
        assertEquals(102, leg.getLong("destinationId"));
        // The leg is also posted to the page as directionsLeg.
        assertTrue(lines.get(1).contains(".onMapEvent({\"directionsLeg\":"));
    }

    @Test
    public void setGPSLocationShowsTheMarkerAndTheLegToTheFirstMarker() throws Exception {
        workOrders();
        map("getAllDirections", "[\"workorders\"]");
        List<String> lines = map("setGPSLocation", String.format(GPS, "30.25"));
        // The second line is a javascript: call; the text between its first '(' and the last
        // character is the event JSON.
        JSONObject leg = new JSONObject(lines.get(1).substring(lines.get(1).indexOf('(') + 1, lines.get(1).length() - 1)).getJSONObject("directionsLeg");
        // originIndex -1 marks the GPS position as the origin, and the leg leads to the first
        // marker, 101.
        assertEquals(-1, leg.getInt("originIndex"));
        assertEquals(101, leg.getLong("destinationId"));
        assertEquals(length(leg, kilometers(new double[] {-97.75, 30.25}, DEGREES[0])), leg.getDouble("length"), 1e-3);
        // The directions start from the currentLocationMessage given in bridge.
        assertTrue(leg.getString("directions").startsWith("Depart You are here"));
        // The GPS marker sits in layer 2. Projecting its point from Web Mercator (102100) to WGS
        // 84 (4326) gives back longitude -97.75.
        GraphicsLayer gps = (GraphicsLayer) mapView().getLayers()[2];
        assertEquals(-97.75, ((Point) com.esri.core.geometry.GeometryEngine.project(gps.getGraphic(gps.getGraphicIDs()[0]).getGeometry(),
                com.esri.core.geometry.SpatialReference.create(102100), com.esri.core.geometry.SpatialReference.create(4326))).getX(), 1e-6);

        map("setGPSLocation", String.format(GPS, "30.26"));
        // A second GPS fix leaves a single GPS marker on the map.
        assertEquals(1, gpsMarkers());
        map("setGPSLocation", String.format(GPS, "89.5"));
        // Latitude 89.5 is outside the map: the page's OutOfBoundMessage shows as a toast and no
        // GPS marker remains.
        assertEquals("Out of the map", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gpsMarkers());
    }

    /** The GPS markers that the map shows. */
    private int gpsMarkers() {
        int markers = 0;
        for (Layer layer : mapView().getLayers()) {
            if (layer instanceof GraphicsLayer) {
                for (int id : ((GraphicsLayer) layer).getGraphicIDs()) {
                    // A graphic counts as a GPS marker when it carries a geolocation attribute.
                    markers += ((GraphicsLayer) layer).getGraphic(id).getAttributes().containsKey("geolocation") ? 1 : 0;
                }
            }
        }
        return markers;
    }

    @Test
    public void layersHideShowAndGo() {
        workOrders();
        Layer[] layers = mapView().getLayers();
        map("hideLayers", "[]");
        // hideLayers leaves the base map visible and hides the markers' layer.
        assertTrue(layers[0].isVisible());
        assertFalse(layers[1].isVisible());
        map("showLayers", "[]");
        assertTrue(layers[1].isVisible());
        map("removeAllLayers", "[]");
        // removeAllLayers leaves the base map as the one layer.
        assertArrayEquals(new Layer[] {layers[0]}, mapView().getLayers());
    }

    @Test
    public void setSpecificParametersReloadsTheMap() throws Exception {
        workOrders();
        Layer before = mapView().getLayers()[0];
        File other = folder.newFile("other.tpk");
        // New tiles answer OK and replace the map: a single base layer, different from the old
        // one, with the markers gone.
        assertEquals(List.of("MapPlugin6 OK \"OK\""), map("setSpecificParameters",
                "[{\"localMapUrl\":\"file://" + other + "\",\"currentLocationMessage\":\"Here\"}]"));
        assertEquals(1, mapView().getLayers().length);
        assertNotEquals(before, mapView().getLayers()[0]);
        // The reloaded map needs init again, which then reports INITIALIZED.
        assertTrue(map("init", "[]").get(1).contains("\"status\":\"INITIALIZED\""));
        assertEquals(List.of("MapPlugin8 OK \"OK\""), map("setProviderUrl", "[\"https://token.example\"]"));

        // the same parameters again keep the map and its layers
        map("addLayer", "[" + RESOURCES + ",\"workorders\",-1]");
        map("setSpecificParameters", "[{\"localMapUrl\":\"file://" + other + "\",\"currentLocationMessage\":\"Here\"}]");
        // The same parameters keep the map, so the base map and workorders layers remain.
        assertEquals(2, mapView().getLayers().length);

        // a map made without tiles takes them from its parameters later
        assertEquals("MapPlugin11 OK \"OK\"", map("bridgeConstructor", "[{\"providerUrl\":\"\",\"specificParameters\":{\"currentLocationMessage\":\"Here\"}}]").get(0));
        assertEquals(List.of("MapPlugin12 OK \"OK\""), map("setSpecificParameters", "[{\"localMapUrl\":\"file://" + other + "\",\"currentLocationMessage\":\"Here\"}]"));
        assertTrue(map("init", "[]").get(1).contains("\"status\":\"INITIALIZED\""));
    }

    @Test
    public void aMapCallThatFailsIsAnsweredWithAnError() {
        // A tile package that does not exist gives localMapUrlDontExist, as it does for
        // bridgeConstructor.
        String missing = map("setSpecificParameters", "[{\"localMapUrl\":\"file:///none.tpk\",\"currentLocationMessage\":\"Here\"}]").get(0);
        assertTrue(missing, missing.startsWith("MapPlugin3 ERROR {\"messageId\":\"localMapUrlDontExist\""));
        // zoomTo is answered with INVALID_ACTION, and so is removeLayer given a boolean instead of
        // a layer id.
        assertEquals(List.of("MapPlugin4 INVALID_ACTION \"Invalid action\""), map("zoomTo", "[]"));
        assertEquals(List.of("MapPlugin5 INVALID_ACTION \"Invalid action\""), map("removeLayer", "[true]"));
    }

    private void touch(MapView view, int action, long down, float x, float y) {
        // Every event of one gesture shares its down time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void aTapOnAMarkerTellsThePage() throws Exception {
        workOrders();
        map("setMarkerSelected", "[\"workorders\",{\"index\":0},false]");
        MapView view = mapView();
        // Screen position of marker 1002, converted from its Web Mercator metres.
        Point screen = view.toScreenPoint(new Point(-10875914.3, 3542170.6));
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, (float) screen.getX(), (float) screen.getY());
        touch(view, MotionEvent.ACTION_UP, down, (float) screen.getX(), (float) screen.getY());
        // Runs the main looper 500 ms ahead so that tap handling posted to it has run before the
        // events are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<String> events = app.drain();
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("\"type\":\"onSingleTap\""));
        // The tap comes first, then the marker info for index 1, wonum 1002.
        assertTrue(events.get(1), events.get(1).contains("\"wonum\":\"1002\",\"index\":1,") && events.get(1).contains("\"type\":\"onMarkerInfo\""));
    }

    @Test
    public void aPanByTheUserStopsReframing() throws Exception {
        workOrders();
        map("setMarkerSelected", "[\"workorders\",{\"index\":1},false]");
        MapView view = mapView();
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, down, 160, 140);
        touch(view, MotionEvent.ACTION_UP, down, 160, 140);
        // The extent after the user's drag, which a later GPS fix must not move.
        Polygon panned = view.getExtent();
        map("setGPSLocation", String.format(GPS, "30.25"));
        // Corners 0 and 2 of the extent polygon stay where the pan left them, so setGPSLocation
        // did not reframe the map.
        assertEquals(panned.getPoint(0).getX(), view.getExtent().getPoint(0).getX(), 1e-6);
        assertEquals(panned.getPoint(2).getY(), view.getExtent().getPoint(2).getY(), 1e-6);
    }

    @Test
    public void removeLayerTakesTheMarkersOffTheMap() {
        workOrders();
        assertEquals(2, mapView().getLayers().length);
        assertEquals(List.of("MapPlugin6 OK \"OK\""), map("removeLayer", "[\"workorders\"]"));
        assertEquals(1, mapView().getLayers().length);
        // Asking for a removed layer's indexes answers OK with no map of indexes.
        assertEquals(List.of("MapPlugin7 OK \"OK\""), map("getResourceIndexesFromMarkers", "[\"workorders\"]"));
    }

    @Test
    public void noMapPropertiesRouteNothing() {
        map("init", "[]");
        map("sendMapProperties", "[]");
        map("addLayer", "[" + RESOURCES + ",\"workorders\",-1]");
        List<String> lines = map("getAllDirections", "[\"workorders\"]");
        // With empty properties the call answers OK, then sends an onRouting event that carries no
        // directions.
        assertEquals("MapPlugin6 OK \"OK\"", lines.get(0));
        assertTrue(lines.toString(), lines.get(1).endsWith(".onMapEvent({\"type\":\"onRouting\"})"));
    }

    @Test
    public void directionsToCacheRouteTheWorkOrdersForTheMap() throws Exception {
        // Routes the work orders outside the map, producing the cache the page would keep.
        EsriWorkOfflineDirections offline = new EsriWorkOfflineDirections();
        offline.setMapProperties(new MapProperties(new JSONArray(properties("https://route.example/Route"))));
        // The cache id lists 101, 102 and 103, not 104, the same stops as the map's own route.
        JSONObject cache = offline.getDirectionsToCache(new JSONArray(RESOURCES), new JSONObject().put("localMapUrl", "file://" + tilePackage));
        assertEquals("101,102,103", cache.getString("cacheId"));

        // the map answers from that cache without a route service
        map("init", "[]");
        map("sendMapProperties", properties(""));
        map("addLayer", "[" + RESOURCES + ",\"workorders\",-1]");
        // This map has no route service, so both legs and the nonzero length come from the cache.
        JSONObject directions = answer(map("getAllDirections", "[\"workorders\",{\"cache\":" + cache + "}]"), 0);
        assertEquals(2, directions.getJSONArray("legs").length());
        assertNotEquals(0, directions.getDouble("length"));
    }
}
