// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: keeps graphics by id with
// their draw order and selection, and finds those near a screen point through its map view.
package com.esri.android.map;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class GraphicsLayer extends Layer {
    private static final AtomicInteger NEXT_UID = new AtomicInteger(1);
    private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
    private final Set<Integer> selected = new LinkedHashSet<Integer>();
    private int selectionColor;

    public GraphicsLayer() {
        initialized = true;
    }

    public synchronized int addGraphic(Graphic graphic) {
        int uid = NEXT_UID.getAndIncrement();
        graphics.put(uid, new Graphic(graphic.getGeometry(), graphic.getSymbol(), graphic.getAttributes(), graphic.getDrawOrder()));
        return uid;
    }

    public int[] addGraphics(Graphic[] added) {
        int[] uids = new int[added.length];
        for (int i = 0; i < added.length; i++) {
            uids[i] = addGraphic(added[i]);
        }
        return uids;
    }

    public synchronized Graphic getGraphic(int uid) {
        return graphics.get(uid);
    }

    /** Every graphic id, in the order the graphics were added. */
    public synchronized int[] getGraphicIDs() {
        return toArray(graphics.keySet());
    }

    /** The graphics whose points lie within tolerance pixels of the screen point, the topmost first. */
    public synchronized int[] getGraphicIDs(float x, float y, int tolerance) {
        List<Integer> hits = new ArrayList<Integer>();
        for (Map.Entry<Integer, Graphic> entry : graphics.entrySet()) {
            // Hit tests consider point geometries only and find nothing while the layer is on no
            // map view; the ArcGIS layer also hits lines and polygons.
            if (mapView != null && entry.getValue().getGeometry() instanceof Point) {
                Point screen = mapView.toScreenPoint((Point) entry.getValue().getGeometry());
                if (Math.hypot(screen.getX() - x, screen.getY() - y) <= tolerance) {
                    hits.add(entry.getKey());
                }
            }
        }
        hits.sort((a, b) -> Integer.compare(graphics.get(b).getDrawOrder(), graphics.get(a).getDrawOrder()));
        return toArray(hits);
    }

    /** Gives graphic ids[i] the draw order drawOrders[i]. */
    public synchronized void updateGraphics(int[] ids, int[] drawOrders) {
        for (int i = 0; i < ids.length; i++) {
            updateGraphic(ids[i], drawOrders[i]);
        }
    }

    public synchronized void updateGraphic(int uid, Symbol symbol) {
        Graphic g = graphics.get(uid);
        graphics.put(uid, new Graphic(g.getGeometry(), symbol, g.getAttributes(), g.getDrawOrder()));
    }

    public synchronized void updateGraphic(int uid, Map<String, Object> attributes) {
        Graphic g = graphics.get(uid);
        graphics.put(uid, new Graphic(g.getGeometry(), g.getSymbol(), attributes, g.getDrawOrder()));
    }

    public synchronized void updateGraphic(int uid, int drawOrder) {
        Graphic g = graphics.get(uid);
        graphics.put(uid, new Graphic(g.getGeometry(), g.getSymbol(), g.getAttributes(), drawOrder));
    }

    public synchronized void removeGraphic(int uid) {
        graphics.remove(uid);
        selected.remove(uid);
    }

    public synchronized void removeAll() {
        graphics.clear();
        selected.clear();
    }

    /**
     * Only stored: nothing here draws, whereas the ArcGIS layer paints selected graphics in this
     * color.
     */
    public void setSelectionColor(int color) {
        selectionColor = color;
    }

    public synchronized int[] getSelectionIDs() {
        return toArray(selected);
    }

    public synchronized void setSelectedGraphics(int[] uids, boolean select) {
        for (int uid : uids) {
            if (!select) {
                selected.remove(uid);
            } else if (graphics.containsKey(uid)) {
                selected.add(uid);
            }
        }
    }

    public synchronized boolean isGraphicSelected(int uid) {
        return selected.contains(uid);
    }

    private static int[] toArray(java.util.Collection<Integer> ids) {
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }
}
