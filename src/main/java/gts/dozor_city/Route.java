/*
 * A map route built by copying a JSONRoute's fields, which also tracks the polylines drawn for it.
 * Subclasses fill in the initializeColor and initializePolyline hooks. addToMap runs
 * initializePolyline on a fresh list and derives bounds from every point. removeFromMap,
 * setVisible and setZindex act on that list. Equality and hashing use only id.
 */
package gts.dozor_city;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class Route extends JSONRoute {
    public boolean check = true;

    public int color;
    public List<Polyline> polylinesList;
    public LatLngBounds bounds;

    public Route(JSONRoute jR) {
        initialize(jR);
    }

    /**
     * Copies the fields one by one and then calls initializeColor, so a subclass already sees the
     * copied data when it picks a color.
     */
    public void initialize(JSONRoute jR) {
        id = jR.id;
        shortName = jR.shortName;
        name = jR.name;
        info = jR.info;
        price = jR.price;
        outLineColor = jR.outLineColor;
        zones = jR.zones;
        lines = jR.lines;

        initializeColor();
    }

    protected void initializeColor() {

    }

    public void addToMap() {
        addToMap(true);
    }

    public void addToMap(boolean animated) {
        polylinesList = new ArrayList<>();

        initializePolyline();

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Polyline polyline : polylinesList) {
            for (LatLng latLng : polyline.getPoints()) {
                builder.include(latLng);
            }
        }

        // LatLngBounds.Builder.build throws when no point was included, as happens with no
        // polylines. In that case bounds keeps its earlier value.
        try {
            bounds = builder.build();
        } catch (Exception e) {
        }
    }

    protected void initializePolyline() {
    }

    public void removeFromMap() {
        removeFromMap(true);
    }

    public void removeFromMap(boolean animated) {
        // These guards let the method run before addToMap, while the list is still null.
        if (polylinesList != null && !polylinesList.isEmpty()) {
            for (Polyline polyline : polylinesList) {
                polyline.remove();
            }
        }

        bounds = null;
    }

    public void setVisible(boolean visible) {
        if (polylinesList != null && !polylinesList.isEmpty()) {
            for (Polyline polyline : polylinesList) {
                polyline.setVisible(visible);
            }
        }
    }

    public void setZindex(int zindex) {
        if (polylinesList != null && !polylinesList.isEmpty()) {
            for (Polyline polyline : polylinesList) {
                polyline.setZIndex(zindex);
            }
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof Route && id == ((Route) o).id;
    }
}
