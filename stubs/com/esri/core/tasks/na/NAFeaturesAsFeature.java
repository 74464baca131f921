// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: written from this project's callers.
package com.esri.core.tasks.na;

import com.esri.core.map.Graphic;

public class NAFeaturesAsFeature {
    Graphic[] features;
    boolean compressedRequest;

    public void setFeatures(Graphic[] features) {
        this.features = features;
    }

    public void setCompressedRequest(boolean compressedRequest) {
        this.compressedRequest = compressedRequest;
    }
}
