package gts.dozor_city;

import java.util.List;

/**
 * One line of a route, drawn as a polyline through its points.
 */
public class JSONRouteLine {
    public List<JSONLatLng> points;
}
