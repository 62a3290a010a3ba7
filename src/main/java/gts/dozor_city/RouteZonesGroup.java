/*
 * A named map point that groups route ids and route-zone ids, with an optional marker. addToMap
 * here only clears the current marker. removeFromMap nulls the marker, so repeated calls do
 * nothing.
 */
package gts.dozor_city;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class RouteZonesGroup {
    public boolean check = true;

    public LatLng center;
    public Marker marker;
    public String[] name;
    public List<Integer> routeIdsList = new ArrayList<>();
    public List<Integer> routeZoneIdsList = new ArrayList<>();

    public RouteZonesGroup(LatLng center, String[] name) {
        this.center = center;
        this.name = name;
    }

    public void addToMap() {
        removeFromMap();
    }

    public void removeFromMap() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }
}
