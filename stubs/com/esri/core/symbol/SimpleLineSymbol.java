// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a line colour and width.
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {
    private final int color;
    private final float width;

    public SimpleLineSymbol(int color, float width) {
        this.color = color;
        this.width = width;
    }
}
