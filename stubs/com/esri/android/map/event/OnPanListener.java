// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnPanListener extends Serializable {
    void prePointerMove(float fromX, float fromY, float toX, float toY);

    void postPointerMove(float fromX, float fromY, float toX, float toY);

    void prePointerUp(float fromX, float fromY, float toX, float toY);

    void postPointerUp(float fromX, float fromY, float toX, float toY);
}
