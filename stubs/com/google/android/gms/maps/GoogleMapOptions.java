// Stand-in for the Maps SDK's GoogleMapOptions: settings for a new MapFragment. The plain map has
// no controls or gestures, so the settings are accepted and not used.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }
}
