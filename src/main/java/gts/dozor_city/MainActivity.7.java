package gts.dozor_city;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements
    View.OnClickListener,
    View.OnTouchListener,
    View.OnLongClickListener,
    OnMapReadyCallback,
    GoogleMap.OnCameraChangeListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnMapClickListener,
    LocationListener {

    private SharedPreferences preferences;
    private View cityMapMenu1;
    private View cityMapMenuLabel;

    public HashList<Route> routesList;
    private List<Integer> routeIdsListSelected0;
    private List<Integer> routeIdsListSelected1;
    private HashDoubleList<View> cityMapMenu1ViewItemsList;
    private int arrivalBodyItemsMin;
    private int arrivalBodyItemsMax;
    private RouteZonesGroup routeZonesGroupArrival;
    private float zoomLevelForRouteDevices;

    private View arrivalView;

    public GoogleMap map;

    /**
     * Rebuilds the three arrival tables for the station in routeZonesGroupArrival. Returns at once
     * if there is no helper or no station. It is synchronized so that two calls cannot add rows to
     * the same tables at the same time.
     */
    private synchronized void initializeRoutesArrival(HTTPHelper httpHelper) {

        if (httpHelper == null) return;

        if (routeZonesGroupArrival == null) return;

        Point size = Utilities.getDisplaySize(getWindowManager().getDefaultDisplay());

        // A copy of the highlighted route ids is taken here, and the loops below walk that copy.
        Integer[] routeIds = routeIdsListSelected1.toArray(new Integer[routeIdsListSelected1.size()]);

        TextView stationName = (TextView) arrivalView.findViewById(R.id.arrivalViewTitle);

        stationName.setText(toString(routeZonesGroupArrival.name));

        TableLayout arrivalViewBody0 = (TableLayout) arrivalView.findViewById(R.id.arrivalViewBody0);
        View arrivalViewSpace0 = arrivalView.findViewById(R.id.arrivalViewSpace0);

        TableLayout arrivalViewBody1 = (TableLayout) arrivalView.findViewById(R.id.arrivalViewBody1);
        View arrivalViewSpace1 = arrivalView.findViewById(R.id.arrivalViewSpace1);

        TableLayout arrivalViewBody2 = (TableLayout) arrivalView.findViewById(R.id.arrivalViewBody2);

        boolean isA1Visible = false;
        boolean isA2Visible = false;
        boolean isA3Visible = false;

        // the "{n}" codes in a route's info decide which arrival table is shown
        Route route;
        for (int id : routeZonesGroupArrival.routeIdsList) {
            route = routesList.getByKey(id);
            if (route == null) continue;
            // Each route turns on one table only, tested in this order: {1}, {4}, {5} or {6}
            // first, then {3}, then {2}. A route whose info holds both {3} and {1} counts for the
            // first table only.
            if (route.info.matches(".*\\{(1|4|5|6)\\}.*")) {
                isA1Visible = true;
            } else if (route.info.matches(".*\\{3\\}.*")) {
                isA3Visible = true;
            } else if (route.info.matches(".*\\{2\\}.*")) {
                isA2Visible = true;
            }
        }

        JSONRoutesArrival jsonRoutesArrival;
        jsonRoutesArrival = httpHelper.getRoutesArrival();

        JSONDeviceArrival jsonDeviceArrival;

        HashList<JSONRouteDevices> jsonRouteDevicesList = httpHelper.getRoutesArrivalDevices();

        Log.i("NIKO", "Trackers Size: " + String.valueOf(jsonRouteDevicesList.size()));
        JSONRouteDevices jsonRouteDevices;

        JSONDevice jsonDevice;
        if (isA1Visible) {
            arrivalViewBody0.setVisibility(View.VISIBLE);
            arrivalViewSpace0.setVisibility(View.VISIBLE);
            arrivalView.invalidate();
            // Keeps the first child of the table and drops only the rows added by the previous
            // call, so repeated refreshes do not stack rows.
            if (arrivalViewBody0.getChildCount() > 1) {
                arrivalViewBody0.removeViews(1, arrivalViewBody0.getChildCount() - 1);
            }
            // If the arrival data is missing or empty, the table stays visible with only its first
            // child.
            if (jsonRoutesArrival != null && jsonRoutesArrival.a1 != null && !jsonRoutesArrival.a1.isEmpty()) {
                // selected routes are listed first, highlighted
                if (routeIds != null) {
                    // Rows for highlighted routes go first and skip the height limit. For each
                    // highlighted route, only the first matching arrival is used.
                    for (int routeId : routeIds) {
                        for (int i = 0; i < jsonRoutesArrival.a1.size(); i++) {
                            jsonDeviceArrival = jsonRoutesArrival.a1.get(i);
                            if (jsonDeviceArrival.routeId == routeId) {
                                // If no tracked device matches the arrival, this empty device is
                                // used and the row gets no feature icons. If several match, the
                                // last one wins.
                                jsonDevice = new JSONDevice();
                                for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                                    jsonRouteDevices = jsonRouteDevicesList.get(j);
                                    if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                                        for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                            JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                            if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                                Log.i("NIKO", "device finded");
                                                Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                                "min " + String.valueOf(jsonDeviceArrival.time));
                                                jsonDevice = jsonDeviceBuff;
                                            }
                                        }
                                    }
                                }
                                arrivalViewBody0.addView(getInstanceArrivalBodyRow(arrivalViewBody0, jsonDeviceArrival, true,  jsonDevice));
                                // The used arrival is removed so the general loop below does not
                                // list it a second time. The break is required because the list
                                // has just changed under the index.
                                jsonRoutesArrival.a1.remove(i);
                                break;
                            }
                        }
                    }
                }
                View row;
                for (int i = 0; i < jsonRoutesArrival.a1.size(); i++) {
                    // The child count includes the kept first child and the highlighted rows.
                    if (arrivalViewBody0.getChildCount() > arrivalBodyItemsMax) break;
                    jsonDeviceArrival = jsonRoutesArrival.a1.get(i);
                    jsonDevice = new JSONDevice();
                    for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                        jsonRouteDevices = jsonRouteDevicesList.get(j);
                        if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                            for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                    Log.i("NIKO", "device finded");
                                    Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                            "min " + String.valueOf(jsonDeviceArrival.time));
                                    jsonDevice = jsonDeviceBuff;
                                }
                            }
                        }
                    }
                    row = getInstanceArrivalBodyRow(arrivalViewBody0, jsonRoutesArrival.a1.get(i), jsonDevice);
                    // measure(0, 0) measures with unspecified size, which gives the natural
                    // heights of the row and the table before the row is added.
                    row.measure(0, 0);
                    arrivalViewBody0.measure(0, 0);
                    // Rows stop once the table has at least arrivalBodyItemsMin children and the
                    // next row would push it past 35% of the display height. For example, on a
                    // 1920 px tall display the limit is 672 px.
                    if (arrivalViewBody0.getChildCount() >= arrivalBodyItemsMin &&
                            (row.getMeasuredHeight() + arrivalViewBody0.getMeasuredHeight()) > (int) (size.y * 0.35D))
                    {
                        break;
                    }
                    arrivalViewBody0.addView(row);
                }
            }
        } else {
            arrivalViewBody0.setVisibility(View.GONE);
            arrivalViewSpace0.setVisibility(View.GONE);
        }

        if (isA2Visible) {
            arrivalViewBody1.setVisibility(View.VISIBLE);
            arrivalViewSpace1.setVisibility(View.VISIBLE);
            if (arrivalViewBody1.getChildCount() > 1) arrivalViewBody1.removeViews(1, arrivalViewBody1.getChildCount() - 1);
            // Same steps as the first table, using a2 and the second table.
            if (jsonRoutesArrival != null && jsonRoutesArrival.a2 != null && !jsonRoutesArrival.a2.isEmpty()) {
                if (routeIds != null) {
                    for (int routeId : routeIds) {
                        for (int i = 0; i < jsonRoutesArrival.a2.size(); i++) {
                            jsonDeviceArrival = jsonRoutesArrival.a2.get(i);
                            if (jsonDeviceArrival.routeId == routeId) {
                                jsonDevice = new JSONDevice();
                                for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                                    jsonRouteDevices = jsonRouteDevicesList.get(j);
                                    if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                                        for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                            JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                            if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                                Log.i("NIKO", "device finded");
                                                Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                                        "min " + String.valueOf(jsonDeviceArrival.time));
                                                jsonDevice = jsonDeviceBuff;
                                            }
                                        }
                                    }
                                }
                                arrivalViewBody1.addView(getInstanceArrivalBodyRow(arrivalViewBody1, jsonDeviceArrival, true, jsonDevice));
                                jsonRoutesArrival.a2.remove(i);
                                break;
                            }
                        }
                    }
                }
                View row;
                for (int i = 0; i < jsonRoutesArrival.a2.size(); i++) {
                    if (arrivalViewBody1.getChildCount() > arrivalBodyItemsMax) break;
                    jsonDeviceArrival = jsonRoutesArrival.a2.get(i);
                    jsonDevice = new JSONDevice();
                    for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                        jsonRouteDevices = jsonRouteDevicesList.get(j);
                        if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                            for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                    Log.i("NIKO", "device finded");
                                    Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                            "min " + String.valueOf(jsonDeviceArrival.time));
                                    jsonDevice = jsonDeviceBuff;
                                }
                            }
                        }
                    }
                    row = getInstanceArrivalBodyRow(arrivalViewBody1, jsonRoutesArrival.a2.get(i), jsonDevice);
                    row.measure(0, 0);
                    arrivalViewBody1.measure(0, 0);
                    if (arrivalViewBody1.getChildCount() >= arrivalBodyItemsMin &&
                        (row.getMeasuredHeight() + arrivalViewBody1.getMeasuredHeight()) > (int) (size.y * 0.35D))
                    {
                        break;
                    }
                    arrivalViewBody1.addView(row);
                }
            }
        } else {
            arrivalViewBody1.setVisibility(View.GONE);
            arrivalViewSpace1.setVisibility(View.GONE);
        }

        // Same steps again for a3, except this table has no spacer view and its height limit is
        // 33% of the display. For example, on a 1920 px display the limit is 633 px.
        if (isA3Visible) {
            arrivalViewBody2.setVisibility(View.VISIBLE);
            if (arrivalViewBody2.getChildCount() > 1) arrivalViewBody2.removeViews(1, arrivalViewBody2.getChildCount() - 1);
            if (jsonRoutesArrival != null && jsonRoutesArrival.a3 != null && !jsonRoutesArrival.a3.isEmpty()) {
                if (routeIds != null) {
                    for (int routeId : routeIds) {
                        for (int i = 0; i < jsonRoutesArrival.a3.size(); i++) {
                            jsonDeviceArrival = jsonRoutesArrival.a3.get(i);
                            if (jsonDeviceArrival.routeId == routeId) {
                                jsonDevice = new JSONDevice();
                                for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                                    jsonRouteDevices = jsonRouteDevicesList.get(j);
                                    if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                                        for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                            JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                            if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                                Log.i("NIKO", "device finded");
                                                Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                                        "min " + String.valueOf(jsonDeviceArrival.time));
                                                jsonDevice = jsonDeviceBuff;
                                            }
                                        }
                                    }
                                }
                                arrivalViewBody2.addView(getInstanceArrivalBodyRow(arrivalViewBody2, jsonDeviceArrival, true, jsonDevice));
                                jsonRoutesArrival.a3.remove(i);
                                break;
                            }
                        }
                    }
                }
                View row;
                for (int i = 0; i < jsonRoutesArrival.a3.size(); i++) {
                    if (arrivalViewBody2.getChildCount() > arrivalBodyItemsMax) break;
                    jsonDeviceArrival = jsonRoutesArrival.a3.get(i);
                    jsonDevice = new JSONDevice();
                    for (int j = 0 ; j < jsonRouteDevicesList.size() ; j++ ) {
                        jsonRouteDevices = jsonRouteDevicesList.get(j);
                        if (jsonRouteDevices.routeId == jsonDeviceArrival.routeId) {
                            for (int z = 0 ; z < jsonRouteDevices.devices.size(); z++) {
                                JSONDevice jsonDeviceBuff = jsonRouteDevices.devices.get(z);
                                if (jsonDeviceBuff.id == jsonDeviceArrival.deviceId) {
                                    Log.i("NIKO", "device finded");
                                    Log.i("NIKO", String.valueOf(routesList.getByKey(jsonDeviceArrival.routeId)) + " / " +
                                            "min " + String.valueOf(jsonDeviceArrival.time));
                                    jsonDevice = jsonDeviceBuff;
                                }
                            }
                        }
                    }
                    row = getInstanceArrivalBodyRow(arrivalViewBody2, jsonRoutesArrival.a3.get(i), jsonDevice);
                    row.measure(0, 0);
                    arrivalViewBody2.measure(0, 0);
                    if (arrivalViewBody2.getChildCount() >= arrivalBodyItemsMin &&
                        (row.getMeasuredHeight() + arrivalViewBody2.getMeasuredHeight()) > (int) (size.y * 0.33D))
                    {
                        break;
                    }
                    arrivalViewBody2.addView(row);
                }
            }
        } else {
            arrivalViewBody2.setVisibility(View.GONE);
        }

        // Re-shows the station marker's info window after the tables have changed.
        if (routeZonesGroupArrival == null) return;
        if (routeZonesGroupArrival.marker != null) routeZonesGroupArrival.marker.showInfoWindow();
    }

    private View getInstanceArrivalBodyRow(ViewGroup container, JSONDeviceArrival jsonDeviceArrival, JSONDevice jsonDevice) {
        return getInstanceArrivalBodyRow(container, jsonDeviceArrival, false, jsonDevice);
    }

    /**
     * The row layout must have the icon, route name and arrival time as children 0, 1 and 2. When
     * setTextApperance is true the row gets the highlighted text style used for selected routes.
     */
    private View getInstanceArrivalBodyRow(ViewGroup container, JSONDeviceArrival jsonDeviceArrival, boolean setTextApperance, JSONDevice jsonDevice) {

        LayoutInflater inflater = getLayoutInflater();

        ViewGroup arrivalBodyRow = (ViewGroup) inflater.inflate(R.layout.arrival_body_row, container, false);

        arrivalBodyRow.setId(generateViewId());

        ImageView icon = (ImageView) arrivalBodyRow.getChildAt(0);
        TextView routeName = (TextView) arrivalBodyRow.getChildAt(1);
        TextView arrivalTime = (TextView) arrivalBodyRow.getChildAt(2);

        // A route id not found in routesList gives an empty route name rather than a failure.
        Route route = routesList.getByKey(jsonDeviceArrival.routeId);

        List<Bitmap> icons = new ArrayList<>();

        Bitmap primaryBitmap;
        // Icons are added in a fixed order, and that order decides their tile positions: disabled,
        // rad, snf, bic.
        if (jsonDevice.disabled) icons.add(BitmapFactory.decodeResource(getResources(), R.drawable.img_026));
        if (jsonDevice.rad) icons.add(BitmapFactory.decodeResource(getResources(), R.drawable.img_070));
        if (jsonDevice.snf) icons.add(BitmapFactory.decodeResource(getResources(), R.drawable.img_096));
        if (jsonDevice.bic) icons.add(BitmapFactory.decodeResource(getResources(), R.drawable.img_097));

        // several feature icons are combined into one 50x50 image as 25x25 tiles
        if(icons.size()==1){
            primaryBitmap = icons.get(0);
            icon.setImageBitmap(primaryBitmap);
        }else if(icons.size()>0){
            primaryBitmap = Bitmap.createBitmap(50,50,icons.get(0).getConfig());
            // Two icons sit side by side at x 0 and 25, both at y 12, so the 25 px tiles sit
            // roughly centred in the 50 px height.
            if(icons.size()==2){
                for (int i = 0; i < icons.size(); i++) {
                    primaryBitmap = mergeBitmaps(primaryBitmap, icons.get(i), (float) (i==0 ? 0 : 25), 12);
                }
            } else {
                // Three or four icons form a 2x2 grid. Index 0 goes to (0,0), 1 to (25,0), 2 to
                // (0,25) and 3 to (25,25). With three icons the bottom-right tile stays empty.
                for (int i = 0; i < icons.size(); i++) {
                    primaryBitmap = mergeBitmaps(primaryBitmap, icons.get(i), (i==2 ? 0 : ( i==0 ? 0 : 25)), (float) (i > 1 ? 25 : 0));
                }
            }
            icon.setImageBitmap(primaryBitmap);
        }


        routeName.setText(route != null ? route.shortName : "");

        arrivalTime.setText(String.valueOf(jsonDeviceArrival.time));

        if (setTextApperance) {
            Utilities.setTextAppearanceTextView(routeName, R.style.ArrivalItemText1);
            Utilities.setTextAppearanceTextView(arrivalTime, R.style.ArrivalItemText1);
        }

        return arrivalBodyRow;
    }

    /**
     * Returns a new 50x50 bitmap. It holds bitmap1 drawn at the origin, cropped to 50x50, with
     * bitmap2 scaled to 25x25 on top at (x, y). The inputs are not changed, so each call allocates
     * a fresh bitmap.
     */
    public static Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2, float x, float y) {
        Bitmap result;
        result =Bitmap.createBitmap(50,50, bitmap1.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap1, 0f, 0f, null);
        Bitmap bm10x10 = Bitmap.createScaledBitmap(bitmap2, 25, 25, true);
        canvas.drawBitmap(bm10x10,x,y , null);
        return result;
    }

    /**
     * Moves the camera to the combined bounds of the routes in routeIdsListSelected0. Routes that
     * are unknown or have no bounds are skipped. If none have bounds, the camera does not move.
     */
    private void centerMapByRoutesSelected() {
        if (routeIdsListSelected0.isEmpty()) return;
        LatLngBounds latLngBounds = null;
        Route route;
        for (int routeId : routeIdsListSelected0) {
            route = routesList.getByKey(routeId);
            if (route == null) continue;
            if (route.bounds == null) continue;
            if (latLngBounds == null) {
                latLngBounds = route.bounds;
            } else {
                // Adding both corners of each route's bounds grows the running box until it covers
                // every route.
                latLngBounds = latLngBounds.including(route.bounds.northeast).including(route.bounds.southwest);
            }
        }
        if (latLngBounds == null) return;

        // Padding 0 lets the routes touch the map edges.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {}
            @Override
            public void onFinish() {
                // The zoom reached after fitting the routes, minus one level, becomes the zoom for
                // showing route devices. For example, a fit at zoom 14.5 stores 13.5. It is saved
                // to preferences so later sessions can use it. A cancelled animation stores
                // nothing.
                zoomLevelForRouteDevices = map.getCameraPosition().zoom - 1F;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat(getString(R.string.pref_key_map_zoom_level_for_devices), zoomLevelForRouteDevices);
                editor.apply();
            }
        });
    }

    /**
     * Makes sure the menu has an item for the route, then restyles every item. Unknown route ids
     * are ignored, and an existing item is reused, not duplicated.
     */
    private void addItemToCityMapMenu1(int routeId) {

        Route route = routesList.getByKey(routeId);

        if (route == null) return;

        View item = cityMapMenu1ViewItemsList.getByKeyTwo(routeId);

        if (item == null) {
            item = getLayoutInflater().inflate(R.layout.city_map_menu_1_item, (ViewGroup) cityMapMenu1, false);
            item.setId(generateViewId());
            item.setOnClickListener(this);
            item.setOnTouchListener(this);
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
            // Items are square, with sides equal to the label's current height. Before the label
            // has been laid out, that height is 0.
            linearLayoutParams.width = cityMapMenuLabel.getHeight();
            linearLayoutParams.height = cityMapMenuLabel.getHeight();
            item.setLayoutParams(linearLayoutParams);
            ((TextView) ((ViewGroup) item).getChildAt(0)).setText(route.shortName);
            ((ViewGroup) item).getChildAt(1).setBackgroundColor(route.color);
            ((ViewGroup) cityMapMenu1).addView(item);
            // Items are stored under both their view id and their route id, so clicks can find the
            // route and route ids can find the item.
            cityMapMenu1ViewItemsList.put(item.getId(), routeId, item);
        }

        // Every item is first reset to the normal style. The next loop then marks the routes in
        // routeIdsListSelected1, so the order of these two loops matters.
        for (View view : cityMapMenu1ViewItemsList) {
            Utilities.setTextAppearanceTextView(
                    (TextView) ((ViewGroup) view).getChildAt(0),
                    R.style.CityRoutesItemTextSelected0
            );
        }

        for (int id : routeIdsListSelected1) {
            item = cityMapMenu1ViewItemsList.getByKeyTwo(id);
            if (item != null) {
                Utilities.setTextAppearanceTextView(
                        (TextView) ((ViewGroup) item).getChildAt(0),
                        R.style.CityRoutesItemTextSelected1
                );
            }
        }

        if (cityMapMenu1.getVisibility() != View.VISIBLE) cityMapMenu1.setVisibility(View.VISIBLE);

        showMsgViewForCityMapMenu10();
        showMsgViewForCityMapMenu11();
    }
}
