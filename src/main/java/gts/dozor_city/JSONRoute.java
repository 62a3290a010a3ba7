package gts.dozor_city;

import java.util.List;

/**
 * A route as the server sends it. name holds the Russian and the Ukrainian name, in that order,
 * info the type tag "{1}".."{6}", and outLineColor the line colour as "r,g,b".
 */
public class JSONRoute {
    public int id;
    public String shortName;
    public String[] name;
    public String info;
    public double price;
    public String outLineColor;
    public List<JSONRouteZone> zones;
    public List<JSONRouteLine> lines;
}
