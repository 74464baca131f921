// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a spatial reference known by its well-known id.
package com.esri.core.geometry;

import java.io.Serializable;

public class SpatialReference implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int WKID_WGS84 = 4326;
    public static final int WKID_WGS84_WEB_MERCATOR = 102100;
    private final int wkid;

    private SpatialReference(int wkid) {
        this.wkid = wkid;
    }

    public static SpatialReference create(int wkid) {
        return new SpatialReference(wkid);
    }

    public int getID() {
        return wkid;
    }
}
