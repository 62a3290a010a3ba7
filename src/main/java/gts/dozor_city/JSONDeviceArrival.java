package gts.dozor_city;

/**
 * A vehicle coming to the chosen stop, time minutes from now.
 */
public class JSONDeviceArrival {
    public int routeId;
    public int deviceId;
    public int time;
}
