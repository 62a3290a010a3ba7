// Stand-in for the Maps SDK's PatternItem: one step (a Dash or a Gap) of a polyline's stroke
// pattern.
package com.google.android.gms.maps.model;

public abstract class PatternItem {

    PatternItem() {
    }
}
