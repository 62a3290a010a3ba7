/*
 * Static helpers for search: a lookup of a route zone by id and conversions between the Play
 * services map LatLng and the Google Maps web-service LatLng. The conversions copy only latitude
 * and longitude into a new object.
 */
package gts.dozor_city.search;

import com.google.android.gms.maps.model.LatLng;

import gts.dozor_city.JSONRouteZone;

import java.util.List;

public class Helper {

    /**
     * Linear scan that returns the first zone whose id matches, or null when none does.
     */
    public static JSONRouteZone findZoneById(List<JSONRouteZone> zonesList, int zoneId) {
        JSONRouteZone foundZone = null;
        for (JSONRouteZone zone : zonesList) {
            if (zone.id == zoneId) {
                foundZone = zone;
                break;
            }
        }
        return foundZone;
    }

    public static LatLng convert(com.google.maps.model.LatLng point) {
        return new LatLng(point.lat, point.lng);
    }

    public static com.google.maps.model.LatLng convert(LatLng point) {
        return new com.google.maps.model.LatLng(point.latitude, point.longitude);
    }

}
