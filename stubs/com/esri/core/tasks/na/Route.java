// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.List;

public class Route {
    private final Graphic routeGraphic;
    private final Envelope envelope;
    private final List<RouteDirection> directions;
    private final double totalKilometers;
    private final double totalMinutes;

    Route(Graphic routeGraphic, Envelope envelope, List<RouteDirection> directions, double totalKilometers, double totalMinutes) {
        this.routeGraphic = routeGraphic;
        this.envelope = envelope;
        this.directions = directions;
        this.totalKilometers = totalKilometers;
        this.totalMinutes = totalMinutes;
    }

    public Graphic getRouteGraphic() {
        return routeGraphic;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public List<RouteDirection> getRoutingDirections() {
        return directions;
    }

    public double getTotalKilometers() {
        return totalKilometers;
    }

    public double getTotalMiles() {
        return totalKilometers / RouteTask.KILOMETERS_PER_MILE;
    }

    public double getTotalMinutes() {
        return totalMinutes;
    }
}
