// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a layer's id, visibility,
// initialized state, spatial reference and status listener.
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.UserCredentials;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private final long id = NEXT_ID.getAndIncrement();
    private boolean visible = true;
    protected boolean initialized;
    protected SpatialReference defaultSpatialReference;
    protected Envelope fullExtent;
    private OnStatusChangedListener statusListener;
    MapView mapView;

    public long getID() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public SpatialReference getDefaultSpatialReference() {
        return defaultSpatialReference;
    }

    /** Null until the layer is initialized. */
    public Envelope getFullExtent() {
        return fullExtent;
    }

    public void setOnStatusChangedListener(OnStatusChangedListener listener) {
        this.statusListener = listener;
    }

    /** Initializes the layer again and tells the status listener how that went. */
    public void reinitializeLayer(UserCredentials credentials) {
        initLayer();
    }

    protected void initLayer() {
        initialized = true;
        changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
    }

    protected void changeStatus(OnStatusChangedListener.STATUS status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(this, status);
        }
    }
}
