// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

import java.util.Date;

public class RouteDirection {
    private final RouteManeuverType maneuver;
    private final String text;
    private final double length;
    private final double minutes;
    private final Date eta;

    RouteDirection(RouteManeuverType maneuver, String text, double length, double minutes, Date eta) {
        this.maneuver = maneuver;
        this.text = text;
        this.length = length;
        this.minutes = minutes;
        this.eta = eta;
    }

    public RouteManeuverType getManeuver() {
        return maneuver;
    }

    public String getText() {
        return text;
    }

    /** In the unit that the route parameters asked for. */
    public double getLength() {
        return length;
    }

    /** The time from this maneuver to the next. */
    public double getMinutes() {
        return minutes;
    }

    public Date getEta() {
        return eta;
    }
}
