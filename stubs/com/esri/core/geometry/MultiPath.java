// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a list of points, the shared part of Polyline and Polygon.
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
    private static final long serialVersionUID = 1L;
    private final List<Point> points = new ArrayList<Point>();

    public void lineTo(Point point) {
        points.add(point);
    }

    public int getPointCount() {
        return points.size();
    }

    public Point getPoint(int index) {
        return points.get(index);
    }

    /** The smallest envelope holding every point, or null without points. */
    public Envelope queryEnvelope() {
        Envelope envelope = null;
        for (Point point : points) {
            Envelope around = new Envelope(point.getX(), point.getY(), point.getX(), point.getY());
            if (envelope == null) {
                envelope = around;
            } else {
                envelope.merge(around);
            }
        }
        return envelope;
    }
}
