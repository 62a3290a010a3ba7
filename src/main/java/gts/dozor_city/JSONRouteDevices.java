package gts.dozor_city;

import java.util.List;

/**
 * The vehicles of one route.
 */
public class JSONRouteDevices {
    public int routeId;
    public List<JSONDevice> devices;
}
