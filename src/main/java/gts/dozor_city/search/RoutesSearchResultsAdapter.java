/*
 * Lists route search results, one row per result, showing the routes used, the total fare, walking
 * plus riding time, total length and a list of steps. onBindViewHolder looks up the start,
 * transfer and end routes in the activity's routesList by id, adds their header views and prices,
 * and fills the zones on the result before handing it to a RouteStepsAdapter. The storedMode flag
 * set through setItems picks the toggle's look and whether a checked toggle reports a store or a
 * remove to the listener. Tapping a step moves the activity's map camera to that step's point or
 * points.
 */
package gts.dozor_city.search;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import gts.dozor_city.JSONRouteZone;
import gts.dozor_city.MainActivity;
import gts.dozor_city.R;
import gts.dozor_city.Route;

import java.util.ArrayList;
import java.util.List;

public class RoutesSearchResultsAdapter extends RecyclerView.Adapter<RoutesSearchResultsAdapter.ViewHolder> {
    /**
     * Replaced by reference in the constructor and setItems, so getItems hands back the same list
     * object the caller passed in.
     */
    private List<JSONRouteResult> items = new ArrayList<>();
    private boolean storedMode = false;
    private LayoutInflater mInflater;
    private MyItemClickListener mClickListener;
    private MainActivity context;
    private List<Polyline> mapLines;

    // data is passed into the constructor
    public RoutesSearchResultsAdapter(MainActivity context, List<JSONRouteResult> items) {
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }
    public List<JSONRouteResult> getItems(){
        return items;
    }
    public void setLinesArray(List<Polyline> lines){
        mapLines = lines;
    }
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.route_result_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * No change notification is sent here, so rows already bound keep their old content and toggle
     * look until a notify call makes the view rebind them.
     */
    public void setItems(List<JSONRouteResult> items, boolean storedMode) {
        this.items = items;
        this.storedMode = storedMode;
    }

    /**
     * Inflated with a null parent, so layout params on the layout's root are not applied; the
     * caller adds the view to the row's header holder.
     */
    private View getRouteHeaderItem(Route route) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.routes_result_header_item, null);
        TextView routeName = inflate.findViewById(R.id.routeResultItemTitle);
        routeName.setText(route.shortName);
        ImageView typeImageView = inflate.findViewById(R.id.routeResultTypeImage);
        // Markers are tested in the order {1}, {2}, {3}, {4}, and the first one found anywhere in
        // info picks the icon; {1} and {4} give the same image, and info with none of them keeps
        // the layout's own image.
        if (route.info.matches(".*\\{1\\}.*")) {
            typeImageView.setImageResource(R.drawable.img_013);
        } else
        if (route.info.matches(".*\\{2\\}.*")) {
            typeImageView.setImageResource(R.drawable.img_016);
        } else
        if (route.info.matches(".*\\{3\\}.*")) {
            typeImageView.setImageResource(R.drawable.img_014);
        } else
        if (route.info.matches(".*\\{4\\}.*")) {
            typeImageView.setImageResource(R.drawable.img_013);
        }
        return inflate;
    }

    /**
     * Turns metres into whole walking minutes at 0.05 km per minute, then scales the fractional
     * part by 100/60 before rounding; for example 1070 m gives 21.4, the 0.4 becomes about 0.67,
     * and 22.07 rounds to 22.
     */
    private double GetTimeForWalkDistance(double distance){
        double distanceKM = distance / 1000d;
        double walkTimeMin = distanceKM / 0.05d;
        double walkTimeSecPart = walkTimeMin - Math.floor(walkTimeMin);
        walkTimeMin = Math.floor(walkTimeMin) + walkTimeSecPart * 100d / 60d;
        return Math.round(walkTimeMin);
    }
    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The start route must be found by key, since its zones and price are read without a null
        // check; a missing end route only leaves the end zone and end header out.
        JSONRouteResult item = items.get(position);
        Route route = context.routesList.getByKey(item.routeIdStart);
        Route routeEnd = context.routesList.getByKey(item.routeIdEnd);
        JSONRouteZone startRoutePoint = Helper.findZoneById(route.zones,
                item.routeZoneStart);
        JSONRouteZone endRoutePoint = routeEnd != null ? Helper.findZoneById(routeEnd.zones,
                item.routeZoneEnd) : null;
        //cost
        Double cost = 0d;
        cost = cost + route.price;
        // The combined start and end walk distance is turned into minutes and then doubled before
        // the riding time is added.
        double times = (GetTimeForWalkDistance(item.distanceStart + item.distanceEnd) * 2);
        // Riding time assumes 0.5 km per minute, so 5000 m gives 10; the total is a double and is
        // shown with a decimal part, such as 32.0.
        double time = item.distance / 1000d;
        time /= 0.5d;
        time = Math.round(time);
        times = times + time;
        holder.timeTextView.setText(times + " " + context.getString(R.string.minutes_short));
        // Sums all three distances and rounds to hundredths of a kilometre: 3456 m gives
        // round(345.6) = 346, shown as 3.46.
        holder.lengthTextView.setText((Math.round((item.distanceStart + item.distanceEnd + item.distance) / 10d) / 100d) + " км");
        // Clearing the holder first is needed because recycled rows still carry headers from the
        // result they showed before.
        holder.routeResultHeaderHolder.removeAllViews();
        holder.routeResultHeaderHolder.addView(getRouteHeaderItem(route));
        // Rebinding resets the toggle background from the current storedMode, as the holder only
        // set it once when it was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(storedMode) {
                holder.routeStoreToggle.setBackgroundDrawable(context.getDrawable(R.drawable.remove_toggle));
            } else {
                holder.routeStoreToggle.setBackgroundDrawable(context.getDrawable(R.drawable.favourite_toggle));
            }
        } else
        {
            if(storedMode) {
                holder.routeStoreToggle.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.remove_toggle));
            } else {
                holder.routeStoreToggle.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favourite_toggle));
            }
        }
        Route routeForName = null;
        // Transfer ids start at index 1 because index 0 is treated as the start route, which
        // already has a header; each later id adds a header and its price.
        if(item.transferRoutesIds != null && item.transferRoutesIds.size() > 1){
            for(int i = 1; i < item.transferRoutesIds.size(); i++){
                routeForName = context.routesList.getByKey(item.transferRoutesIds.get(i));
                holder.routeResultHeaderHolder.addView(getRouteHeaderItem(routeForName));
                cost = cost + routeForName.price;
            }
        }
        // With no transfers the start route stands in, so an end route with the same id as the
        // start is neither shown twice nor charged twice.
        if(routeForName == null){
            routeForName = route;
        }
        // The end route is added only when it differs from the last route counted, either the last
        // transfer or the start route.
        if(routeEnd != null && routeEnd.id != routeForName.id){
            cost = cost + routeEnd.price;
            holder.routeResultHeaderHolder.addView(getRouteHeaderItem(routeEnd));
        }
        holder.priceTextView.setText(cost + " грн");
        // The result object itself is updated here so the steps adapter built below can read these
        // zones.
        item.startZone = startRoutePoint;
        item.endZone = endRoutePoint;
        // Transfer zones are set only when both lists hold more than one entry and are the same
        // size; the first transfer zone is looked up in the start route and the second in the end
        // route.
        if(item.transferZones != null && item.transferRoutesIds != null
                && item.transferZones.size() > 1 && item.transferRoutesIds.size() > 1
                && item.transferZones.size() == item.transferRoutesIds.size()){
            item.transferZone0 = Helper.findZoneById(route.zones, item.transferZones.get(0));
            item.transferZone1 = routeEnd != null ? Helper.findZoneById(routeEnd.zones, item.transferZones.get(1)) : null;
        }
        long st = item.startWalkTime;
        // A new steps adapter is built on every bind, so the nested list always shows the steps of
        // the result now at this position.
        RouteStepsAdapter adapter = new RouteStepsAdapter(context, item);
        holder.stepsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // When reading the size throws, for example because the list is null, the list is treated
        // as empty.
        try{
            return items.size();
        } catch (Exception e){
        }
        return 0;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewGroup routeResultHeaderHolder;
        TextView priceTextView;
        TextView lengthTextView;
        TextView timeTextView;
        ToggleButton routeStoreToggle;
        ListView stepsList;
        View myView;

        ViewHolder(View itemView) {
            super(itemView);
            routeResultHeaderHolder = itemView.findViewById(R.id.routeResultHeaderHolder);
            priceTextView = itemView.findViewById(R.id.routeResultItemPrice);
            lengthTextView = itemView.findViewById(R.id.routeResultItemLength);
            timeTextView = itemView.findViewById(R.id.routeResultItemTime);
            routeStoreToggle = itemView.findViewById(R.id.routeStoreToggle);
            // storedMode is read when the holder is created; onBindViewHolder sets the same
            // background again on each bind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(storedMode) {
                    routeStoreToggle.setBackgroundDrawable(context.getDrawable(R.drawable.remove_toggle));
                } else {
                    routeStoreToggle.setBackgroundDrawable(context.getDrawable(R.drawable.favourite_toggle));
                }
            } else
            {
                if(storedMode) {
                    routeStoreToggle.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.remove_toggle));
                } else {
                    routeStoreToggle.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.favourite_toggle));
                }
            }
            routeStoreToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a click that leaves the toggle checked is reported, with the row's
                    // adapter position; unchecking sends nothing.
                    if(routeStoreToggle.isChecked()) {
                        if (mClickListener != null) {
                            if(storedMode) {
                                mClickListener.onItemClickRemove(view, getAdapterPosition());
                            } else {
                                mClickListener.onItemClickStore(view, getAdapterPosition());
                            }
                        }
                    }
                }
            });
            stepsList = itemView.findViewById(R.id.stepsList);
            stepsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Object item = adapterView.getItemAtPosition(i);
                    // A single point zooms to the zoom level set in resources, while an array of
                    // points fits the camera to the box around them with 20 px padding.
                    if(item instanceof LatLng){
                        LatLng latLng = (LatLng)item;
                        context.map.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                        latLng,
                                        context.getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups)
                                )
                        );
                    } else
                    if(item instanceof LatLng[]){
                        LatLngBounds.Builder builder = LatLngBounds.builder();
                        for(LatLng latLng : (LatLng[])item){
                            builder.include(latLng);
                        }
                        LatLngBounds bounds = null;
                        // An empty array leaves the builder with no points, so build throws; the
                        // exception is caught and the camera stays where it is.
                        try {
                            bounds = builder.build();
                            context.map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
        }
    }

    // receives store/remove clicks from the toggle of a row
    public interface MyItemClickListener {
        void onItemClickStore(View view, int position);
        void onItemClickRemove(View view, int position);
    }

    // allows clicks events to be caught
    public void setClickListener(MyItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // always returns "0"
    public String getItem(int id) {
        return "0";
    }
}
