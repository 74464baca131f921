// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: written from this project's callers.
package com.esri.core.geometry;

public class Point extends Geometry {
    private static final long serialVersionUID = 1L;
    private final double x;
    private final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
