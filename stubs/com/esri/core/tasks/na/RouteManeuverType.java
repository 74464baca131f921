// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

public enum RouteManeuverType {
    DEPART, STOP
}
