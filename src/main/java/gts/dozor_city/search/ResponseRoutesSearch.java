/*
 * Gson wrapper whose data list holds the route search results.
 */
package gts.dozor_city.search;

import java.util.List;

public class ResponseRoutesSearch {

    public List<JSONRouteResult> data;

}
