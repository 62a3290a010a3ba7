/*
 * Wraps a response whose data field is a list of JSONRoute entries.
 */
package gts.dozor_city;

import java.util.List;

public class ResponseT1Data {
    public List<JSONRoute> data;
}
