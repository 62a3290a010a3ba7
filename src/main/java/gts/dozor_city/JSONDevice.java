package gts.dozor_city;

/**
 * A vehicle as the server reports it: where it is, its speed and heading (azimuth, in degrees),
 * its plate in govNumber, and its feature flags. govNumber starts empty, never null.
 */
public class JSONDevice {
    public int id;
    public JSONLatLng location;
    public double speed;
    public float azimuth;
    public String govNumber = "";
    public boolean disabled;
    public boolean rad;
    public boolean snf;
    public boolean bic;
}
