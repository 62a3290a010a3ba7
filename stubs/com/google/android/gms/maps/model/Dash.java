// Stand-in for the Maps SDK's Dash: a drawn stretch of a polyline pattern, length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = length;
    }
}
