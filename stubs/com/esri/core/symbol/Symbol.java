// Stand-in for the ArcGIS Runtime for Android 10.2 type of this name, which no registry serves: what draws a graphic.
package com.esri.core.symbol;

public interface Symbol {
}
