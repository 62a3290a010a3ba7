package gts.dozor_city;

import com.google.android.gms.maps.model.Marker;

/**
 * One place of a city layer. marker holds its map marker while the layer is drawn.
 */
public class JSONMarker {
    public String info;
    public JSONLatLng latLng;

    public transient Marker marker;

    /**
     * Nulling the marker makes a repeated call do nothing.
     */
    public void removeFromMap() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }
}
