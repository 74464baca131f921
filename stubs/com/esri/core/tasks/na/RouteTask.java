// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves. It stands in for the
// online routing server too, and does that work itself with no network: it routes in straight lines through the stops
// (WGS 84 points) in their order, at a fixed speed.
package com.esri.core.tasks.na;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RouteTask {
    static final double KILOMETERS_PER_MILE = 1.609344;
    static final double EARTH_RADIUS_KILOMETERS = 6371.0088;
    static final double SPEED_KILOMETERS_PER_HOUR = 50;

    private final String url;
    private final UserCredentials credentials;

    private RouteTask(String url, UserCredentials credentials) {
        this.url = url;
        this.credentials = credentials;
    }

    public static RouteTask createOnlineRouteTask(String url, UserCredentials credentials) {
        return new RouteTask(url, credentials);
    }

    public RouteParameters retrieveDefaultRouteTaskParameters() {
        return new RouteParameters();
    }

    /** One route through every stop: per leg a DEPART at its first stop and a STOP at its next one. */
    public RouteResult solve(RouteParameters parameters) {
        Graphic[] stops = parameters.stops.features;
        SpatialReference wgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
        SpatialReference out = parameters.outSpatialReference != null ? parameters.outSpatialReference : wgs84;
        boolean miles = parameters.directionsLengthUnit == DirectionsLengthUnit.MILES;
        Polyline line = new Polyline();
        List<RouteDirection> directions = new ArrayList<RouteDirection>();
        long start = System.currentTimeMillis();
        double kilometers = 0;
        for (int i = 0; i < stops.length; i++) {
            Point stop = (Point) stops[i].getGeometry();
            line.lineTo((Point) GeometryEngine.project(stop, wgs84, out));
            if (i + 1 < stops.length) {
                double legKilometers = greatCircleKilometers(stop, (Point) stops[i + 1].getGeometry());
                Date departure = new Date(start + travelMillis(kilometers));
                kilometers += legKilometers;
                Date arrival = new Date(start + travelMillis(kilometers));
                double length = miles ? legKilometers / KILOMETERS_PER_MILE : legKilometers;
                double minutes = travelMinutes(legKilometers);
                directions.add(new RouteDirection(RouteManeuverType.DEPART, "Depart Location " + (i + 1), length, minutes, departure));
                directions.add(new RouteDirection(RouteManeuverType.STOP, "Arrive at Location " + (i + 2), 0, 0, arrival));
            }
        }
        Route route = new Route(new Graphic(line, null), line.queryEnvelope(), directions, kilometers, travelMinutes(kilometers));
        return new RouteResult(Collections.singletonList(route));
    }

    /** The time to drive that far at the fixed speed. */
    private static double travelMinutes(double kilometers) {
        return kilometers / SPEED_KILOMETERS_PER_HOUR * 60;
    }

    private static long travelMillis(double kilometers) {
        return (long) (kilometers / SPEED_KILOMETERS_PER_HOUR * 3600000);
    }

    /** Haversine distance between two WGS 84 points (x longitude, y latitude). */
    static double greatCircleKilometers(Point from, Point to) {
        double dLat = Math.toRadians(to.getY() - from.getY());
        double dLon = Math.toRadians(to.getX() - from.getX());
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from.getY())) * Math.cos(Math.toRadians(to.getY())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KILOMETERS * Math.asin(Math.sqrt(a));
    }
}
