// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.Map;

public class StopGraphic extends Graphic {
    public StopGraphic(Geometry geometry, Map<String, Object> attributes) {
        super(geometry, null, attributes, 0);
    }
}
