package gts.dozor_city;

/**
 * A point as the server sends it. Points with the same lat and lng are equal, and toString gives
 * "lat,lng", the form the route search request carries.
 */
public class JSONLatLng {
    public double lat;
    public double lng;

    public JSONLatLng() {
    }

    public JSONLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONLatLng
                && Double.compare(lat, ((JSONLatLng) o).lat) == 0
                && Double.compare(lng, ((JSONLatLng) o).lng) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(lat) + Double.hashCode(lng);
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
