// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a tile package file in
// Web Mercator (wkid 102100) covering that reference's world extent. No tiles are drawn.
package com.esri.android.map.ags;

import com.esri.android.map.TiledLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.io.File;

public class ArcGISLocalTiledLayer extends TiledLayer {
    /** Half the width of the Web Mercator world, in metres. */
    public static final double WORLD_HALF_WIDTH = 20037508.342789244;
    private final File packageFile;

    /** The path may be a file:// URL; initialize says whether to open the package now or on reinitializeLayer. */
    public ArcGISLocalTiledLayer(String path, boolean initialize) {
        packageFile = new File(path.contains("://") ? path.substring(path.indexOf("://") + 3) : path);
        defaultSpatialReference = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR);
        if (initialize) {
            initLayer();
        }
    }

    @Override
    protected void initLayer() {
        if (!packageFile.isFile()) {
            initialized = false;
            fullExtent = null;
            changeStatus(OnStatusChangedListener.STATUS.INITIALIZATION_FAILED.withError("Tile package not found: " + packageFile));
            return;
        }
        fullExtent = new Envelope(-WORLD_HALF_WIDTH, -WORLD_HALF_WIDTH, WORLD_HALF_WIDTH, WORLD_HALF_WIDTH);
        super.initLayer();
    }
}
