// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: written from this project's callers.
package com.esri.android.map;

public abstract class TiledLayer extends Layer {
}
