/*
 * Gson-mapped route search result whose short JSON keys are bound to readable field names through
 * @SerializedName. RouteStepsAdapter reads the real start and end points, names, zones, walk
 * lengths and times, and transfer zones to build its step list.
 */
package gts.dozor_city.search;

import com.google.gson.annotations.SerializedName;

import gts.dozor_city.JSONLatLng;
import gts.dozor_city.JSONRouteZone;

import java.util.List;

public class JSONRouteResult {

    public int intId;

    @SerializedName("idx")
    public int id;

    @SerializedName("st")
    public boolean stored;

    @SerializedName("zIS")
    public int routeZoneStart;
    @SerializedName("zIE")
    public int routeZoneEnd;

    @SerializedName("rIS")
    public int routeIdStart;
    @SerializedName("rIE")
    public int routeIdEnd;

    @SerializedName("trs")
    public List<Integer> transferRoutesIds; // Array of transfer routes' idxs

    @SerializedName("tzs")
    public List<Integer> transferZones;

    @SerializedName("ptS")
    public JSONLatLng startPoint;
    @SerializedName("ptE")
    public JSONLatLng endPoint;

    @SerializedName("d")
    public double distance;
    @SerializedName("dS")
    public double distanceStart;
    @SerializedName("dE")
    public double distanceEnd;

    @SerializedName("pts")
    public List<JSONLatLng> points;

    @SerializedName("realStart")
    public JSONLatLng realStart;
    @SerializedName("realEnd")
    public JSONLatLng realEnd;

    @SerializedName("realStartName")
    public String realStartName;
    @SerializedName("realEndName")
    public String realEndName;

    @SerializedName("startZone")
    public JSONRouteZone startZone;
    @SerializedName("endZone")
    public JSONRouteZone endZone;

    /**
     * RouteStepsAdapter prints each length with "м" and each time with the short-minutes string.
     */
    public long startWalkLength;
    public long startWalkTime;
    public long endWalkLength;
    public long endWalkTime;
    public long transferWalkLength;
    public long transferWalkTime;

    /**
     * The route counts as having a transfer only when both of these are non-null; with one set and
     * the other null, RouteStepsAdapter shows the direct layout.
     */
    public JSONRouteZone transferZone0;
    public JSONRouteZone transferZone1;
}
