/*
 * Shows one route as an ordered list of steps: the real start, a walk to the start zone, the start
 * zone, an optional transfer (first zone, walk, second zone), the end zone, a walk to the real
 * end, and the real end. getCount, getItem and getView share one position scheme chosen by whether
 * both transfer zones are set, giving 9 rows with a transfer or 6 without. getItem returns a
 * single LatLng for point rows and a two-element LatLng array (from, to) for walk rows, so a
 * caller can tell the row kind by type.
 */
package gts.dozor_city.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import gts.dozor_city.R;

public class RouteStepsAdapter extends BaseAdapter {

    Context context;

    /**
     * Read on every call to getCount, getItem and getView, so it must be non-null before the list
     * asks for rows.
     */
    JSONRouteResult route;

    public RouteStepsAdapter(Context context, JSONRouteResult route) {
        this.route = route;
        this.context = context;
    }

    /**
     * Swaps in a new route and calls notifyDataSetInvalidated, which makes the list rebuild its
     * rows, since the row count can change between 6 and 9.
     */
    public void updateDate(JSONRouteResult route){
        this.route = route;
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Both transfer zones are required for the transfer layout; a route with only one of them
        // set is shown as direct.
        return route.transferZone0 != null && route.transferZone1 != null ? 9 : 6;
    }

    @Override
    public Object getItem(int position) {
        // Transfer layout: rows 0, 2, 3, 5, 6 and 8 are points, and rows 1, 4 and 7 are walk
        // segments. For example, row 4 is the walk from transferZone0 to transferZone1.
        if (route.transferZone0 != null && route.transferZone1 != null) {
            switch (position) {
                case 0:
                    return new LatLng(route.realStart.lat, route.realStart.lng);
                case 1:
                    return new LatLng[]{
                            new LatLng(route.realStart.lat, route.realStart.lng),
                            new LatLng(route.startZone.point.lat, route.startZone.point.lng)};
                case 2:
                    return new LatLng(route.startZone.point.lat, route.startZone.point.lng);
                case 3:
                    return new LatLng(route.transferZone0.point.lat, route.transferZone0.point.lng);
                case 4:
                    return new LatLng[]{
                            new LatLng(route.transferZone0.point.lat, route.transferZone0.point.lng),
                            new LatLng(route.transferZone1.point.lat, route.transferZone1.point.lng)};
                case 5:
                    return new LatLng(route.transferZone1.point.lat, route.transferZone1.point.lng);
                case 6:
                    return new LatLng(route.endZone.point.lat, route.endZone.point.lng);
                case 7:
                    return new LatLng[]{
                            new LatLng(route.endZone.point.lat, route.endZone.point.lng),
                            new LatLng(route.realEnd.lat, route.realEnd.lng)};
                case 8:
                    return new LatLng(route.realEnd.lat, route.realEnd.lng);
            }
        } else {
            // Direct layout: rows 0, 2, 3 and 5 are points, and rows 1 and 4 are walks. Row 3 is
            // the end zone, directly after the start zone, so the ride between them has no row of
            // its own.
            if (position == 0)
                return new LatLng(route.realStart.lat, route.realStart.lng);
            else if (position == 1)
                return new LatLng[]{
                        new LatLng(route.realStart.lat, route.realStart.lng),
                        new LatLng(route.startZone.point.lat, route.startZone.point.lng)};
            else if (position == 2)
                return new LatLng(route.startZone.point.lat, route.startZone.point.lng);
            else if (position == 3)
                return new LatLng(route.endZone.point.lat, route.endZone.point.lng);
            else if (position == 4)
                return new LatLng[]{
                        new LatLng(route.endZone.point.lat, route.endZone.point.lng),
                        new LatLng(route.realEnd.lat, route.realEnd.lng)};
            else if (position == 5)
                return new LatLng(route.realEnd.lat, route.realEnd.lng);
        }
        // Reached for any position outside the current layout, such as 6 in the direct layout.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // step_item's root must be a TextView, since the row is cast to one below.
            view = LayoutInflater.from(context).inflate(R.layout.step_item, parent, false);
            // Padding is cleared only on newly inflated rows; recycled rows were cleared when they
            // were first inflated.
            view.setPadding(0,0,0,0);
        }

        try {
            TextView tv = (TextView) view;
            if (route.transferZone0 != null && route.transferZone1 != null) {
                switch (position) {
                    case 0:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_047, 0, 0, 0);
                        tv.setText(route.realStartName);
                        break;
                    case 1:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_041, 0, 0, 0);
                        // Uses the default locale; a walk of 350 and a time of 5 show as "350 м, 5
                        // " followed by the minutes_short string.
                        tv.setText(String.format("%d м, %d " + context.getString(R.string.minutes_short), route.startWalkLength, route.startWalkTime));
                        break;
                    case 2:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                        tv.setText(route.startZone.name[1]);
                        break;
                    case 3:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                        tv.setText(route.transferZone0.name[1]);
                        break;
                    case 4:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_041, 0, 0, 0);
                        tv.setText(String.format("%d м, %d " + context.getString(R.string.minutes_short), route.transferWalkLength, route.transferWalkTime));
                        break;
                    case 5:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                        tv.setText(route.transferZone1.name[1]);
                        break;
                    case 6:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                        tv.setText(route.endZone.name[1]);
                        break;
                    case 7:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_041, 0, 0, 0);
                        tv.setText(String.format("%d м, %d " + context.getString(R.string.minutes_short), route.endWalkLength, route.endWalkTime));
                        break;
                    case 8:
                        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_047, 0, 0, 0);
                        tv.setText(route.realEndName);
                        break;
                }
            } else {
                if (position == 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_047, 0, 0, 0);
                    tv.setText(route.realStartName);
                } else if (position == 1) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_041, 0, 0, 0);
                    tv.setText(String.format("%d м, %d " + context.getString(R.string.minutes_short), route.startWalkLength, route.startWalkTime));
                } else if (position == 2) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                    tv.setText(route.startZone.name[1]);
                } else if (position == 3) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_032, 0, 0, 0);
                    tv.setText(route.endZone.name[1]);
                } else if (position == 4) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_041, 0, 0, 0);
                    tv.setText(String.format("%d м, %d "+ context.getString(R.string.minutes_short), route.endWalkLength, route.endWalkTime));
                } else if (position == 5) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.img_047, 0, 0, 0);
                    tv.setText(route.realEndName);
                }
            }
            // Applied after both branches, so every row, including recycled ones, gets the same
            // gap between icon and text.
            tv.setCompoundDrawablePadding(1);
        } catch (Exception e){
            e.getLocalizedMessage();
        }
        return view;
    }
}
