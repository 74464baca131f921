/*
 * Holds a serializable route summary: total length, minutes, arrival time, the layer it belongs
 * to, its language and length unit, the full directions text, and an array of legs that each carry
 * their own steps. LengthUnit links each supported unit to a lower-case long name and a short
 * name, so unit text can be mapped back to a constant.
 */
package com.ibm.tivoli.si.map.directions;

import java.io.Serializable;

/**
 * Class that represents the various directions steps from start to end of the trip.
 */
public class Directions implements Serializable {
    public enum LengthUnit {
        MILES("miles", "mi"),
        KILOMETERS("kilometers", "km"),
        FEETS("feets", "ft"),
        YARDS("yards", "yd"),
        NAUTICAL_MILES("nautical_miles", "nm");

        /**
         * This is a public field, not Enum.name(), which would return the constant's identifier
         * such as NAUTICAL_MILES; parseString compares against this lower-case field and the short
         * name.
         */
        public final String name;
        public final String shortName;

        LengthUnit(String name, String shortName) {
            this.name = name;
            this.shortName = shortName;
        }

        /**
         * Matches either name ignoring case, so "KM" and "Kilometers" both give KILOMETERS.
         * Unknown text and a null argument give null.
         */
        public static LengthUnit parseString(String name) {
            LengthUnit unit;

            // Checked first so that toLowerCase is never called on a null argument.
            if (name == null) {
                unit = null;
            } else if (name.toLowerCase().equals(LengthUnit.MILES.name)
                    || name.toLowerCase().equals(LengthUnit.MILES.shortName)) {
                unit = LengthUnit.MILES;
            } else if (name.toLowerCase().equals(LengthUnit.KILOMETERS.name)
                    || name.toLowerCase().equals(LengthUnit.KILOMETERS.shortName)) {
                unit = LengthUnit.KILOMETERS;
            } else if (name.toLowerCase().equals(LengthUnit.FEETS.name)
                    || name.toLowerCase().equals(LengthUnit.FEETS.shortName)) {
                unit = LengthUnit.FEETS;
            } else if (name.toLowerCase().equals(LengthUnit.YARDS.name)
                    || name.toLowerCase().equals(LengthUnit.YARDS.shortName)) {
                unit = LengthUnit.YARDS;
            } else if (name.toLowerCase().equals(LengthUnit.NAUTICAL_MILES.name)
                    || name.toLowerCase().equals(LengthUnit.NAUTICAL_MILES.shortName)) {
                unit = LengthUnit.NAUTICAL_MILES;
            } else {
                unit = null;
            }
            return unit;
        }
    }

    public double length = 0;
    public double time = 0;
    /**
     * parseEsri sets length, time, layerId, language, lengthUnit and legs, but not this field, so
     * it keeps its default of 0 there.
     */
    public double ETA = 0;
    public long layerId;
    /**
     * Starts empty rather than null so the parser can append each step's text with += without a
     * leading "null".
     */
    public String directions = new String();
    public String language;
    public LengthUnit lengthUnit;
    public DirectionsLeg[] legs;
}
