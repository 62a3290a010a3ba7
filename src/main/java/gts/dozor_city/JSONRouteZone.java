package gts.dozor_city;

/**
 * A stop of a route. Stops of any route with the same center share one map marker, and point is
 * the stop's own place, used by the route search.
 */
public class JSONRouteZone {
    public int id;
    public String[] name;
    public JSONLatLng center;
    public JSONLatLng point;
}
