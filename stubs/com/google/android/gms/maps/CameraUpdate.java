// Stand-in for the Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory, applied by
// GoogleMap.moveCamera or animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /**
     * The camera this move leads to, on a map view of width x height pixels.
     */
    abstract CameraPosition apply(int width, int height);
}
