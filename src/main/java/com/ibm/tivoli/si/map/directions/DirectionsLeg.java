/*
 * Serializable record of one leg between two stops: its summed length and minutes, its arrival
 * time, the joined text of its steps, the steps themselves, and the ids, indexes and PNG strings
 * read from its origin and destination stop graphics.
 */
package com.ibm.tivoli.si.map.directions;

import java.io.Serializable;

public class DirectionsLeg implements Serializable {
    /**
     * A value of -1 marks an index or id that was never filled from a stop graphic.
     */
    public int index = -1;
    public int originIndex = -1;
    public long originId = -1;
    public int destinationIndex = -1;
    public long destinationId = -1;
    public double length = 0;
    public double time = 0;
    public long ETA;
    public String directions = new String();
    public DirectionsStep[] steps;
    public String originEncodedPNG;
    public String destinationEncodedPNG;
    public Directions.LengthUnit lengthUnit;

    @Override
    public String toString() {
        // steps must be set before this is called, because steps.length is read directly.
        return "index=" + index + ", originIndex = " + originIndex +
                ", destinationIndex = " + destinationIndex + ", directions = " +
                directions + ", ETA = " + ETA + ", length = " + length + ", icluding steps ["
                + steps.length + "]";
    }
}
