/*
 * Wraps a response whose data field lists JSONRouteDevices entries.
 */
package gts.dozor_city;

import java.util.List;

public class ResponseT2Data {
    public List<JSONRouteDevices> data;
}
