/*
 * Serializable single maneuver: its minutes, arrival time in milliseconds, length and text.
 */
package com.ibm.tivoli.si.map.directions;

import java.io.Serializable;

public class DirectionsStep implements Serializable {
    public double time = 0;
    public long ETA;
    public double length = 0;
    public String directions = new String();
}
