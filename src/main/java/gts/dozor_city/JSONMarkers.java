package gts.dozor_city;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One layer of a city's places, titled by info. Its icon in drawable is loaded apart from the
 * JSON, so it is transient.
 */
public class JSONMarkers {
    public String info;
    public List<JSONMarker> list;

    public transient Drawable drawable;
}
