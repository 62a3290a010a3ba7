// Stand-in for the Maps SDK's Polyline: a line through points on the map. Nothing is drawn; it
// only keeps its state, and stays in its map's list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible;
    private float zIndex;
    private List<PatternItem> pattern;

    /**
     * Made by GoogleMap.addPolyline, which passes its own polyline list as owner.
     */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
        this.visible = options.visible;
    }

    /**
     * A copy: changing it does not change the line.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * null for a solid line.
     */
    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public void remove() {
        owner.remove(this);
    }
}
