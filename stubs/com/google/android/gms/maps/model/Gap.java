// Stand-in for the Maps SDK's Gap: an empty stretch of a polyline pattern, length in pixels.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
