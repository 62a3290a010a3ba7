/*
 * Holds the single integer hash value carried by a response.
 */
package gts.dozor_city;

public class ResponseTHash {
    public int hash;
}
