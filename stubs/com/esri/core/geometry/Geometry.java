// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: written from this project's callers.
package com.esri.core.geometry;

import java.io.Serializable;

public abstract class Geometry implements Serializable {
    private static final long serialVersionUID = 1L;
}
