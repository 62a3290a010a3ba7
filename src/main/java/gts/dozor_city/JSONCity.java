package gts.dozor_city;

import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Objects;

/**
 * A city of the cities list, with its layers of places in markers. Equality and hashing depend
 * only on id. The icon in drawable is loaded apart from the JSON, so it is transient and is not
 * kept when the city is saved with Gson.
 */
public class JSONCity {
    public String id;
    public String name0;
    public String name1;
    public String region;
    public JSONLatLng latLng;
    public List<JSONMarkers> markers;

    public transient Drawable drawable;

    public JSONCity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<JSONMarkers> getMarkers() {
        return markers;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JSONCity && Objects.equals(id, ((JSONCity) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
