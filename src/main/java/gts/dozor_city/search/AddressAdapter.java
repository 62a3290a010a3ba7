/*
 * Backs a single search suggestion list that shows route zones first, followed by geocoding
 * results. Positions below the zone count map to zones, and the rest map to geocoding results
 * offset by that count, so getItem returns either a JSONRouteZone or a GeocodingResult, and
 * callers tell them apart by type. Both lists are replaced through the setters, and getCount,
 * getItem and getView all read the same two fields.
 */
package gts.dozor_city.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.maps.model.GeocodingResult;

import gts.dozor_city.JSONRouteZone;
import gts.dozor_city.R;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {

    private Context context;

    /**
     * Both lists start empty, so getCount is 0 before either setter runs.
     */
    private ArrayList<JSONRouteZone> zonesArray = new ArrayList<>();
    private ArrayList<GeocodingResult> geoArray = new ArrayList<>();

    public AddressAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given list so later changes by the caller don't affect the adapter; neither
     * setter notifies observers, so the view refreshes only after notifyDataSetChanged.
     */
    public void setZones(ArrayList<JSONRouteZone> array){
        zonesArray = new ArrayList<>(array);
    }

    public void setGeo(ArrayList<GeocodingResult> array){
        geoArray = new ArrayList<>(array);
    }

    @Override
    public int getCount() {
        return zonesArray.size() + geoArray.size();
    }

    @Override
    public Object getItem(int position) {
        int positionLocal = position;
        int zonesSize = zonesArray.size();
        // With 3 zones and 2 geocoding results, position 3 maps to geoArray index 0 and position 2
        // maps to the last zone.
        if (positionLocal >= zonesSize){
            return geoArray.get(positionLocal - zonesSize);
        } else {
            return zonesArray.get(positionLocal);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0, so callers identify items by position or by getItem, not by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The built-in single-TextView layout is inflated, which is why the row view itself is
            // cast to TextView below.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        try {
            TextView tv = (TextView) view;
            int positionLocal = position;
            int zoneSize = zonesArray.size();
            // Geocoding rows show the second address component's long name, then the first, joined
            // by ", "; zone rows show entry 1 of the zone's name array.
            if (positionLocal >= zoneSize) {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_035, 0, 0, 0);
                tv.setText(geoArray.get(positionLocal - zoneSize).addressComponents[1].longName
                        + ", " + geoArray.get(positionLocal - zoneSize).addressComponents[0].longName);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                tv.setText(zonesArray.get(positionLocal).name[1]);
            }
            tv.setCompoundDrawablePadding(4);
        } catch (Exception e){
            e.getLocalizedMessage();
        }
        return view;
    }

}
