/*
 * Converts an Esri Route into Directions by walking its routing directions in order. Each
 * direction becomes a step whose text, length, minutes and arrival time are added to the current
 * leg and to the overall text. A STOP maneuver closes the leg: the collected steps are attached,
 * and origin and destination details are read from the stop graphics at legIndex and legIndex + 1.
 * The first DEPART and each STOP also advance markerIndex, which picks the graphic checked before
 * "Location 1" in the text is replaced. Overall length and minutes come from the route's own
 * totals.
 */
package com.ibm.tivoli.si.map.directions;

import android.util.Log;

import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteDirection;
import com.esri.core.tasks.na.RouteManeuverType;
import com.esri.core.tasks.na.StopGraphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that should be able to parse immediately a Route from an ESRI routing service.
 */
public class DirectionsParser {
    public static String TAG = DirectionsParser.class.getSimpleName();

    /**
     * Method created to parse the ESRI routing service information into the
     * Directions object available in this library.
     */
    public static Directions parseEsri(Route route, StopGraphic[] graphics, // NOSONAR
                                       long layerId, String language, String unitName,
                                       String currentLocationMessage) {
        Log.d(TAG, "parseEsri method called.");
        Directions direction = new Directions();
        List<DirectionsLeg> legs   = new ArrayList<DirectionsLeg>();
        DirectionsLeg currentLeg = new DirectionsLeg();
        List<DirectionsStep> steps  = new ArrayList<DirectionsStep>();
        // For the maneuvers DEPART, turn, STOP, turn, STOP, markerIndex goes 0, 1, 2, 3 and
        // legIndex goes 0, 1, 2, giving two legs that use graphics 0 to 1 and 1 to 2.
        int markerIndex = 0, legIndex = 0;
        for (RouteDirection routeDir: route.getRoutingDirections()) {

            DirectionsStep currentStep = new DirectionsStep();
            currentStep.length = routeDir.getLength();
            currentStep.directions = routeDir.getText();

            // && binds tighter than ||, so this matches any STOP, or a DEPART only while
            // markerIndex is still 0.
            if (routeDir.getManeuver() == RouteManeuverType.STOP
                    || markerIndex == 0 && routeDir.getManeuver() == RouteManeuverType.DEPART) {

                // The text is replaced only when the graphic at markerIndex exists and its
                // geolocation attribute is neither null nor the string "null".
                if (graphics.length >= markerIndex && graphics[markerIndex] != null
                        && graphics[markerIndex].getAttributeValue("geolocation") != null
                        && !graphics[markerIndex].getAttributeValue("geolocation").equals("null")) {

                    // A null or blank message falls back to the fixed text "Current location".
                    if (currentLocationMessage != null && !currentLocationMessage.trim().equals("")) {
                        currentStep.directions = currentStep.directions.replaceFirst("Location 1", currentLocationMessage);
                    } else {
                        currentStep.directions = currentStep.directions.replaceFirst("Location 1", "Current location");
                    }
                }
            }
            Log.d(TAG, "Step by Step - markerIndex: " + markerIndex + " with direction: " + currentStep.directions);

            // time is the step's duration in minutes, and ETA the arrival time in milliseconds.
            currentStep.time = routeDir.getMinutes();
            currentStep.ETA = routeDir.getEta().getTime();
            steps.add(currentStep);

            currentLeg.length += currentStep.length;
            // Each step's text is followed by a space, so leg and route texts end with a trailing
            // space.
            currentLeg.directions += currentStep.directions + " ";
            direction.directions += currentStep.directions + " ";

            currentLeg.time +=  currentStep.time;
            // the leg's ETA is the arrival at its last step
            currentLeg.ETA =  currentStep.ETA;

            if (routeDir.getManeuver() == RouteManeuverType.STOP) { // A stop closes the current leg.
                Log.d(TAG, "Adding stop point to legindex: " + legIndex + " in a total of: " + graphics.length + " stops");
                // The collected steps are copied into the leg, then the list is cleared so the
                // next leg starts empty. Steps after the last STOP are added to
                // direction.directions but are attached to no leg.
                currentLeg.steps = new DirectionsStep[steps.size()];
                steps.toArray(currentLeg.steps);
                steps.clear();

                if (unitName != null && unitName.equals(DirectionsLengthUnit.MILES.toString())) {
                    direction.length = route.getTotalMiles();
                } else {
                    direction.length = route.getTotalKilometers();
                }

                // The origin comes from the graphic at legIndex. "_id" must be a String holding a
                // long, or parseLong throws NumberFormatException. "index" must be an Integer, or
                // the cast fails.
                currentLeg.index = legIndex;
                if (legIndex <= graphics.length && graphics[legIndex] != null) {
                    if ( graphics[legIndex].getAttributeValue("_id") != null ) {
                        currentLeg.originId = Long.parseLong((String) graphics[legIndex].getAttributeValue("_id"));
                    }
                    if ( graphics[legIndex].getAttributeValue("index") != null ) {
                        currentLeg.originIndex = (Integer) graphics[legIndex].getAttributeValue("index");
                    }
                    currentLeg.originEncodedPNG = (String) graphics[legIndex].getAttributeValue("encodedPNG");
                } else {
                    currentLeg.originIndex = -1;
                }
                // legIndex is advanced before the destination is read, so this leg's destination
                // graphic becomes the next leg's origin.
                legIndex++;
                if (legIndex <= graphics.length && graphics[legIndex] != null) {
                    if ( graphics[legIndex].getAttributeValue("_id") != null ) {
                        currentLeg.destinationId = Long.parseLong((String) graphics[legIndex].getAttributeValue("_id"));
                    }
                    if ( graphics[legIndex].getAttributeValue("index") != null ) {
                        currentLeg.destinationIndex = (Integer) graphics[legIndex].getAttributeValue("index");
                    }
                    currentLeg.destinationEncodedPNG = (String) graphics[legIndex].getAttributeValue("encodedPNG");
                } else {
                    currentLeg.destinationIndex = -1;
                }
                // Gives null when unitName is null or matches none of the LengthUnit names.
                currentLeg.lengthUnit = Directions.LengthUnit.parseString(unitName);
                legs.add(currentLeg);
                // A fresh leg resets the summed length, time and text for the next stop.
                currentLeg = new DirectionsLeg();
            }

            // markerIndex is advanced only after the replacement check, so each step is checked
            // against the graphic counted before it.
            if (routeDir.getManeuver() == RouteManeuverType.STOP
                    || markerIndex == 0 && routeDir.getManeuver() == RouteManeuverType.DEPART) {
                markerIndex++;
            }
        }
        // Miles are used only when unitName equals the text of DirectionsLengthUnit.MILES. Any
        // other value, including null, gives kilometers.
        if (unitName != null && unitName.equals(DirectionsLengthUnit.MILES.toString())) {
            direction.length = route.getTotalMiles();
        } else {
            direction.length =  route.getTotalKilometers();
        }

        // Total minutes from the route, as the sum of the step minutes held by legs.
        direction.time = route.getTotalMinutes();
        direction.layerId = layerId;
        direction.language = language;
        direction.lengthUnit = Directions.LengthUnit.parseString(unitName);
        direction.legs = new DirectionsLeg[legs.size()];
        legs.toArray(direction.legs);

        return direction;
    }
}
