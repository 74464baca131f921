// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnZoomListener extends Serializable {
    void preAction(float pivotX, float pivotY, double factor);

    void postAction(float pivotX, float pivotY, double factor);
}
