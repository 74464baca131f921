// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: projection of points between WGS 84 (4326) and Web Mercator (102100, 3857).
package com.esri.core.geometry;

public class GeometryEngine {
    /** The sphere radius of Web Mercator, in metres. */
    static final double RADIUS = 6378137.0;

    /** Converts a point; the same reference gives a copy. */
    public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
        return project((Point) geometry, wkid(from), wkid(to));
    }

    private static int wkid(SpatialReference reference) {
        int wkid = reference.getID();
        return wkid == 3857 ? SpatialReference.WKID_WGS84_WEB_MERCATOR : wkid;
    }

    private static Point project(Point p, int from, int to) {
        if (from == to) {
            return new Point(p.getX(), p.getY());
        }
        if (from == SpatialReference.WKID_WGS84 && to == SpatialReference.WKID_WGS84_WEB_MERCATOR) {
            double x = RADIUS * Math.toRadians(p.getX());
            double y = RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getY()) / 2));
            return new Point(x, y);
        }
        if (from == SpatialReference.WKID_WGS84_WEB_MERCATOR && to == SpatialReference.WKID_WGS84) {
            double longitude = Math.toDegrees(p.getX() / RADIUS);
            double latitude = Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / RADIUS)) - Math.PI / 2);
            return new Point(longitude, latitude);
        }
        throw new IllegalArgumentException("No projection from wkid " + from + " to wkid " + to);
    }
}
