// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;

public class RouteParameters {
    String directionsLanguage;
    NAFeaturesAsFeature stops;
    boolean returnStops;
    boolean returnRoutes;
    DirectionsLengthUnit directionsLengthUnit = DirectionsLengthUnit.KILOMETERS;
    DirectionsOutputType directionsOutputType;
    SpatialReference outSpatialReference;

    public void setDirectionsLanguage(String directionsLanguage) {
        this.directionsLanguage = directionsLanguage;
    }

    public void setStops(NAFeaturesAsFeature stops) {
        this.stops = stops;
    }

    public void setReturnStops(boolean returnStops) {
        this.returnStops = returnStops;
    }

    public void setReturnRoutes(boolean returnRoutes) {
        this.returnRoutes = returnRoutes;
    }

    public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
        this.directionsLengthUnit = directionsLengthUnit;
    }

    public void setDirectionsOutputType(DirectionsOutputType directionsOutputType) {
        this.directionsOutputType = directionsOutputType;
    }

    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        this.outSpatialReference = outSpatialReference;
    }
}
