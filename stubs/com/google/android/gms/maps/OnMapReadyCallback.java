// Stand-in for the Maps SDK's OnMapReadyCallback: told by MapFragment.getMapAsync when the map is
// ready to use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
