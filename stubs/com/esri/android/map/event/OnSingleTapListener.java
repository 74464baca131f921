// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {
    void onSingleTap(float x, float y);
}
