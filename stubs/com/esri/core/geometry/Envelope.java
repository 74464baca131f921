// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: an axis-aligned rectangle.
package com.esri.core.geometry;

public class Envelope extends Geometry {
    private static final long serialVersionUID = 1L;
    private double xmin, ymin, xmax, ymax;

    /** The corners may come in any order. */
    public Envelope(double x1, double y1, double x2, double y2) {
        xmin = Math.min(x1, x2);
        ymin = Math.min(y1, y2);
        xmax = Math.max(x1, x2);
        ymax = Math.max(y1, y2);
    }

    public double getXMin() {
        return xmin;
    }

    public double getYMin() {
        return ymin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMax() {
        return ymax;
    }

    public double getWidth() {
        return xmax - xmin;
    }

    public double getHeight() {
        return ymax - ymin;
    }

    public boolean contains(Point point) {
        return point.getX() >= xmin && point.getX() <= xmax && point.getY() >= ymin && point.getY() <= ymax;
    }

    public boolean contains(Envelope other) {
        return other.xmin >= xmin && other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
    }

    /** Moves each side outwards by dx and dy. */
    public void inflate(double dx, double dy) {
        xmin -= dx;
        xmax += dx;
        ymin -= dy;
        ymax += dy;
    }

    /** Keeps the size and moves the centre to the point. */
    public void centerAt(Point center) {
        double halfWidth = getWidth() / 2, halfHeight = getHeight() / 2;
        xmin = center.getX() - halfWidth;
        xmax = center.getX() + halfWidth;
        ymin = center.getY() - halfHeight;
        ymax = center.getY() + halfHeight;
    }

    /** Grows to hold the other envelope too. */
    public void merge(Envelope other) {
        xmin = Math.min(xmin, other.xmin);
        ymin = Math.min(ymin, other.ymin);
        xmax = Math.max(xmax, other.xmax);
        ymax = Math.max(ymax, other.ymax);
    }
}
