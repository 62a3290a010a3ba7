package gts.dozor_city;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Adds map state to a JSONDevice: a vehicle of a route. The map code subclasses it, and its
 * addToMap draws marker at the given point and moves it to location.
 */
public class Device extends JSONDevice {
    public boolean check = true;

    public Marker marker;
    /**
     * Whether the marker shows govNumber. It is the user's choice, so initialize keeps it.
     */
    public boolean govNumberVisible;

    /**
     * route and before are not kept: the drawing subclass holds its route, and a move starts where
     * the marker stands.
     */
    public Device(Route route, JSONDevice now, JSONDevice before) {
        initialize(now, before);
    }

    /**
     * Takes the data of now. A vehicle already on the map is drawn again from where its marker
     * stands, so its icon follows the new speed, heading and flags and it moves to the new
     * location.
     */
    public void initialize(JSONDevice now, JSONDevice before) {
        id = now.id;
        location = now.location;
        speed = now.speed;
        azimuth = now.azimuth;
        govNumber = now.govNumber;
        disabled = now.disabled;
        rad = now.rad;
        snf = now.snf;
        bic = now.bic;

        if (marker != null) {
            addToMap(marker.getPosition());
        }
    }

    /**
     * Only removes an existing marker. Subclasses then draw the marker at latLng.
     */
    public void addToMap(LatLng latLng) {
        removeFromMap();
    }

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
