package gts.dozor_city;

import java.util.List;

/**
 * The arrivals at the chosen stop, one list per arrival table. The table of a1 shows when a route
 * of the stop is tagged {1}, {4}, {5} or {6}, that of a2 for {2} and that of a3 for {3}.
 */
public class JSONRoutesArrival {
    public List<JSONDeviceArrival> a1;
    public List<JSONDeviceArrival> a2;
    public List<JSONDeviceArrival> a3;
}
