/*
 * Wraps a response whose data field is one JSONRoutesArrival object.
 */
package gts.dozor_city;

public class ResponseT3Data {
    public JSONRoutesArrival data;
}
