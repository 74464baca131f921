// Stand-in for the ArcGIS Runtime for Android 10.2 class of this name, which no registry serves: a View that holds its layers
// in order and its extent, converts between map and screen points, and passes a tap, a drag and a double tap to its
// listeners. It draws nothing.
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Layer> layers = new ArrayList<Layer>();
    private Envelope extent;
    private OnSingleTapListener onSingleTapListener;
    private OnPanListener onPanListener;
    private OnZoomListener onZoomListener;
    private final GestureDetector gestures;

    public MapView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTapListener != null) {
                    onSingleTapListener.onSingleTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent from, MotionEvent to, float dx, float dy) {
                if (onPanListener != null) {
                    onPanListener.prePointerMove(from.getX(), from.getY(), to.getX(), to.getY());
                }
                Point a = toMapPoint(0, 0), b = toMapPoint(dx, dy);
                Envelope e = currentExtent();
                setExtent(new Envelope(e.getXMin() + b.getX() - a.getX(), e.getYMin() + b.getY() - a.getY(),
                        e.getXMax() + b.getX() - a.getX(), e.getYMax() + b.getY() - a.getY()));
                if (onPanListener != null) {
                    onPanListener.postPointerMove(from.getX(), from.getY(), to.getX(), to.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (onZoomListener != null) {
                    // Only a double tap zooms here; the ArcGIS view also zooms on a pinch, which
                    // this view's gesture detector does not handle.
                    onZoomListener.preAction(e.getX(), e.getY(), 2);
                }
                Envelope zoomed = currentExtent();
                zoomed.inflate(-zoomed.getWidth() / 4, -zoomed.getHeight() / 4);
                zoomed.centerAt(toMapPoint(e.getX(), e.getY()));
                setExtent(zoomed);
                if (onZoomListener != null) {
                    onZoomListener.postAction(e.getX(), e.getY(), 2);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public synchronized int addLayer(Layer layer) {
        return addLayer(layer, layers.size());
    }

    /** An index past the end appends. */
    public synchronized int addLayer(Layer layer, int index) {
        int at = Math.min(Math.max(index, 0), layers.size());
        layers.add(at, layer);
        layer.mapView = this;
        return at;
    }

    public synchronized void removeLayer(Layer layer) {
        layers.remove(layer);
    }

    public synchronized void removeAll() {
        layers.clear();
    }

    public synchronized Layer[] getLayers() {
        return layers.toArray(new Layer[0]);
    }

    public synchronized Layer getLayerByID(long id) {
        for (Layer layer : layers) {
            if (layer.getID() == id) {
                return layer;
            }
        }
        return null;
    }

    /** The base layer's, or null without layers. */
    public synchronized SpatialReference getSpatialReference() {
        return layers.isEmpty() ? null : layers.get(0).getDefaultSpatialReference();
    }

    public void setExtent(Envelope extent) {
        // Kept exactly as given, so x and y scales follow the view's width and height separately;
        // the ArcGIS view instead fits the extent to the screen's aspect ratio.
        this.extent = extent;
    }

    /** The visible area as a polygon of its four corners, points 0 and 2 opposite; null while nothing sets it. */
    public Polygon getExtent() {
        Envelope e = currentExtent();
        if (e == null) {
            return null;
        }
        Polygon polygon = new Polygon();
        polygon.lineTo(new Point(e.getXMin(), e.getYMin()));
        polygon.lineTo(new Point(e.getXMax(), e.getYMin()));
        polygon.lineTo(new Point(e.getXMax(), e.getYMax()));
        polygon.lineTo(new Point(e.getXMin(), e.getYMax()));
        return polygon;
    }

    /** A copy of the extent set last, or else of the base layer's full extent. */
    private Envelope currentExtent() {
        Envelope e = extent;
        if (e == null) {
            Layer[] all = getLayers();
            e = all.length > 0 ? all[0].getFullExtent() : null;
        }
        return e == null ? null : new Envelope(e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax());
    }

    public Point toMapPoint(float x, float y) {
        Envelope e = currentExtent();
        return new Point(e.getXMin() + x / width() * e.getWidth(), e.getYMax() - y / height() * e.getHeight());
    }

    public Point toMapPoint(Point screen) {
        return toMapPoint((float) screen.getX(), (float) screen.getY());
    }

    public Point toScreenPoint(Point map) {
        Envelope e = currentExtent();
        return new Point((map.getX() - e.getXMin()) / e.getWidth() * width(), (e.getYMax() - map.getY()) / e.getHeight() * height());
    }

    private float width() {
        return Math.max(getWidth(), 1);
    }

    private float height() {
        return Math.max(getHeight(), 1);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        onSingleTapListener = listener;
    }

    public void setOnPanListener(OnPanListener listener) {
        onPanListener = listener;
    }

    public void setOnZoomListener(OnZoomListener listener) {
        onZoomListener = listener;
    }
}
