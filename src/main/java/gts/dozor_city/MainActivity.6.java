package gts.dozor_city;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, LocationListener {

    private JSONCity city; //Данные с сервера (конкретный город)
    public GoogleMap map; //Карта

    private HTTPHelper httpHelper;
    private SharedPreferences preferences;
    private RouteZonesGroup routeZonesGroupArrival;
    private float zoomLevelForRouteDevices;
    private int zoomLevelForRouteZonesGroups;
    private int zoomLevelForRoutes;

    //city markers
    private boolean cityMarkersShow;
    private View cityMarkersView; //Для данных кнопки меню
    private HashDoubleList<View> cityMarkersRowsList; //Для данных кнопки меню
    private int cityMarkersId; //Для данных кнопки меню
    private HashDoubleList<View> cityMarkersMenuItemsList; //Для данных кнопки городских слоев

    //city routes
    private List<Integer> routeIdsListSelected0;
    private List<Integer> routeIdsListSelected1;

    public HashList<Route> routesList; //Для данных маршрутов
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList;  //Для данных групп точек зон остановок

    private HashList<Device> routesDevicesOldList;
    private HashList<Device> routesDevicesList;


    private void initializeCityRoutesItem(View view, Route route) {
        if(view != null && route != null) {
            // An existing id is kept, so rebinding the same view does not change the id that click
            // handling relies on.
            if(view.getId() == View.NO_ID) {
                view.setId(generateViewId());
            }
            view.setOnClickListener(this);
            // The item layout must be a ViewGroup with the name TextView at child 0 and the colour
            // view at child 1.
            ViewGroup itemView = (ViewGroup)view;
            TextView textShortName = (TextView) itemView.getChildAt(0);
            View imageColor = itemView.getChildAt(1);
            if(route.shortName != null && route.shortName.length() > 0) textShortName.setText(route.shortName);
            else textShortName.setText("?");

            // When a route is in both selection lists, the routeIdsListSelected1 style wins
            // because it is tested first.
            boolean isSelected0 = routeIdsListSelected0.indexOf(route.id) >= 0;
            boolean isSelected1 = routeIdsListSelected1.indexOf(route.id) >= 0;
            if(isSelected1) {
                view.setBackgroundResource(R.drawable.city_routes_item_selected);
                imageColor.setBackgroundColor(route.color);
                Utilities.setTextAppearanceTextView(textShortName, R.style.CityRoutesItemTextSelected1);
            } else if(isSelected0) {
                view.setBackgroundResource(R.drawable.city_routes_item_selected);
                imageColor.setBackgroundColor(route.color);
                Utilities.setTextAppearanceTextView(textShortName, R.style.CityRoutesItemTextSelected0);
            } else {
                view.setBackgroundResource(R.drawable.city_routes_item);
                Utilities.setBackgroundDrawableView(imageColor, null);
                Utilities.setTextAppearanceTextView(textShortName, R.style.CityRoutesItemText);
            }
        }
    }

    private synchronized void initializeCityMarkersMenu() {
        ViewGroup menuView = (ViewGroup)findViewById(R.id.cityMarkersMenu);
        // The menu and its lookup list are cleared before the null check, so an absent city leaves
        // an empty menu instead of stale items.
        menuView.removeAllViews();
        cityMarkersMenuItemsList.clear();
        if(this.city == null) return;

        if(this.city.markers != null && !this.city.markers.isEmpty()) {
            Log.d("gts.dozor_city", "initializeCityMarkersMenu " + this.city.markers.size());
            for(int i = 0; i < this.city.markers.size(); i++) {
                JSONMarkers markers = this.city.markers.get(i);
                if(markers.drawable != null) {
                    View itemView = getLayoutInflater().inflate(R.layout.city_markers_menu_item, menuView, false);

                    // A fresh id per item lets the click handler look up the item in
                    // cityMarkersMenuItemsList. The stored index i is the position in
                    // city.markers, including entries skipped for having no drawable.
                    itemView.setId(generateViewId());
                    cityMarkersMenuItemsList.put(itemView.getId(), i, itemView);

                    ImageView imageView = (ImageView)((ViewGroup)itemView).getChildAt(0);
                    imageView.setImageDrawable(markers.drawable);
                    itemView.setOnClickListener(this);
                    menuView.addView(itemView);
                }
            }
        }
    }

    private void initializeCityMarkers(int id) {
        cityMarkersId = id;
        TextView titleTextView = (TextView) cityMarkersView.findViewById(R.id.cityMarkersTitle);
        ViewGroup bodyViewGroup = (ViewGroup)cityMarkersView.findViewById(R.id.cityMarkersBody);
        View itemView, numberView, infoView;
        titleTextView.setText("");
        // The title and rows are cleared before validating id, so an invalid id leaves an empty
        // panel.
        bodyViewGroup.removeAllViews();
        cityMarkersRowsList.clear();

        // id must be a valid index into city.markers, otherwise nothing is shown.
        if(this.city.markers == null || id < 0 || id >= this.city.markers.size()) return;

        JSONMarkers markers = this.city.markers.get(id);

        titleTextView.setText(markers.info);

        if(markers.list != null && !markers.list.isEmpty()) {
            for(int i = 0; i < markers.list.size(); i++) {
                JSONMarker marker = markers.list.get(i);

                itemView = getLayoutInflater().inflate(R.layout.city_markers_row, bodyViewGroup, false);
                itemView.setId(generateViewId());
                itemView.setOnClickListener(this);
                ViewGroup itemViewGroup = (ViewGroup)itemView;
                numberView = itemViewGroup.getChildAt(0);
                infoView = itemViewGroup.getChildAt(1);
                ((TextView)numberView).setText(String.valueOf(i + 1));
                ((TextView)infoView).setText(marker.info);

                // Each row is registered under its generated view id with its index in
                // markers.list, so a click can be mapped back to the marker.
                cityMarkersRowsList.put(itemView.getId(), i, itemView);
                bodyViewGroup.addView(itemView);
            }
        }
    }

    private synchronized void initializeCityMarkersOnMap() {
        // Existing markers are removed before the checks. Calling this while cityMarkersShow is
        // false, or without a map, just hides them.
        removeCityMarkersFromMap(this.city);
        if(this.map == null || this.city == null) return;

        if(this.city.markers != null && !this.city.markers.isEmpty() && this.cityMarkersShow) {
            Log.d("gts.dozor_city", "initializeCityMarkersOnMap " + this.city.id);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The same scaledDensity is used on both axes, so icons keep their aspect ratio. For
            // example, at 2.0 a 24×24 bitmap becomes 48×48.
            float density1 = displayMetrics.scaledDensity;
            float density2 = displayMetrics.scaledDensity;
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(density1, density2);
            for(JSONMarkers markers : this.city.markers) {
                if(markers.drawable == null) continue;
                if(markers.list == null || markers.list.isEmpty()) continue;
                for(JSONMarker marker : markers.list) {
                    if(marker.latLng == null) continue;
                    // A position of exactly 0,0 is treated as missing and gets no marker.
                    if(marker.latLng.lat == 0d && marker.latLng.lng == 0d) continue;
                    // The drawable must be a BitmapDrawable, otherwise this cast throws. A scaled
                    // copy of the bitmap is created for every marker.
                    Bitmap bitmap = ((BitmapDrawable)markers.drawable).getBitmap();
                    marker.marker = this.map.addMarker(new MarkerOptions()
                            .position(new LatLng(marker.latLng.lat, marker.latLng.lng))
                            .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)))
                            .anchor(0.5f, 0.5f)
                            .title(marker.info)
                            .visible(this.map.getCameraPosition().zoom >= this.zoomLevelForRouteDevices));
                }
            }
        }
    }

    private synchronized void removeCityMarkersFromMap(JSONCity city) {
        if(city == null || city.markers == null || city.markers.isEmpty()) return;

        Log.d("gts.dozor_city", "removeCityMarkersFromMap " + city.id);
        for(JSONMarkers markers : city.markers) {
            if(markers.list == null || markers.list.isEmpty()) continue;
            for(JSONMarker marker : markers.list) {
                if(marker == null || marker.marker == null) continue;
                marker.removeFromMap();
            }
        }
    }


    private void initializeRoutes() {
        initializeRoutes(httpHelper);
    }

    private void initializeRoutes(HTTPHelper httpHelper) {
        if(httpHelper == null) return;
        Log.d("gts.dozor_city", "initializeRoutes");

        // Marks all routes as unseen. Routes still unmarked after the server list is processed are
        // removed from the menu, the map and routesList.
        for(Route route : routesList) {
            route.check = false;
        }
        for(JSONRoute jsonRoute : httpHelper.getRoutesList()) {
            Route route = routesList.getByKey(jsonRoute.id);
            if(route == null) {
                route = new Route(jsonRoute) {
                    @Override
                    protected void initializeColor() {
                        this.color = Utilities.stringToColor(this.outLineColor, "B2");
                    }

                    @Override
                    protected void initializePolyline() {
                        if(polylinesList == null) return;
                        // Clears this route's existing polylines before redrawing, so repeated
                        // calls don't stack duplicates. It passes false so the camera is not
                        // recentred.
                        removeFromMap(false);
                        for(JSONRouteLine jsonLine : lines) {
                            List<LatLng> points = new ArrayList<>();
                            for(JSONLatLng latLng : jsonLine.points) {
                                points.add(new LatLng(latLng.lat, latLng.lng));
                            }
                            Polyline polyline = MainActivity.this.map.addPolyline(new PolylineOptions()
                                    .addAll(points)
                                    .color(color)
                                    .width(6)
                                    .visible(MainActivity.this.map.getCameraPosition().zoom >= MainActivity.this.zoomLevelForRoutes));
                            this.polylinesList.add(polyline);
                        }
                    }

                    @Override
                    public void addToMap(boolean center) {
                        super.addToMap(center);
                        // Reapplies z-indexes for all selected routes after a route is added, so
                        // the new route takes its place in the ordering.
                        initializeRoutesZIndex();
                        if(center) centerMapByRoutesSelected();
                    }

                    @Override
                    public void removeFromMap(boolean center) {
                        super.removeFromMap(center);
                        if(center) centerMapByRoutesSelected();
                    }

                    @Override
                    public String toString() {
                        return MainActivity.this.toString(this.name);
                    }
                };
                routesList.put(route.id, route);
            } else {
                route.initialize(jsonRoute);
                route.check = true;
            }
            // A null polylinesList is taken as "not on the map". Selected routes that are not yet
            // drawn are added without recentring the camera.
            if(route.polylinesList == null && routeIdsListSelected0.indexOf(route.id) >= 0) {
                route.addToMap(false);
            }
        }
        //Удаляем
        for(Route route : routesList.toArray(new Route[routesList.size()])) {
            if(route.check == false) {
                removeItemFromCityMapMenu1(route.id);
                route.removeFromMap();
                routesList.removeByKey(route.id);
            }
        }

        initializeCityMapMenu();
    }

    /**
     * Sets drawing order for the selected routes. Entries in routeIdsListSelected0 get z-index
     * 1..n in list order, and entries in routeIdsListSelected1 get 101 and up. For example, three
     * routes in list 0 get 1, 2 and 3, and two routes in list 1 get 101 and 102. List-1 routes are
     * drawn above list-0 routes as long as list 0 holds fewer than 100 entries. Unselected routes
     * get no z-index here.
     */
    private void initializeRoutesZIndex() {
        for(int i = 0; i < routeIdsListSelected0.size(); i++) {
            int routeId = routeIdsListSelected0.get(i);
            Route route = routesList.getByKey(routeId);
            if(route != null) route.setZindex(i + 1);
        }
        for(int i = 0; i < routeIdsListSelected1.size(); i++) {
            int routeId = routeIdsListSelected1.get(i);
            Route route = routesList.getByKey(routeId);
            if(route != null) route.setZindex(100 + i + 1);
        }
    }

    private void initializeRoutesZonesGroups() {
        // With no routes, the method returns before the sweep, so existing zone groups stay on the
        // map.
        if(routesList.isEmpty()) return;

        for(RouteZonesGroup routeZonesGroup : routesZonesGroupsList) {
            routeZonesGroup.check = false;
        }
        for(Route route : routesList) {
            if (route.zones == null || route.zones.isEmpty()) continue;
            for(JSONRouteZone zone : route.zones) {
                // Groups are keyed by the exact zone centre. Zones of different routes with
                // identical coordinates share one marker. Centres that differ even slightly get
                // separate groups.
                LatLng latLng = new LatLng(zone.center.lat, zone.center.lng);
                RouteZonesGroup routeZonesGroup = routesZonesGroupsList.getByKey(latLng);
                if(routeZonesGroup == null) { //Если не найдена, создаем
                    routeZonesGroup = new RouteZonesGroup(latLng, zone.name) {
                        @Override
                        public void addToMap() {
                            super.addToMap();
                            this.marker = MainActivity.this.map.addMarker(new MarkerOptions()
                                    .position(center)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.img_015))
                                    .anchor(0.5f, 0.5f)
                                    .title(toString())
                                    .visible(MainActivity.this.map.getCameraPosition().zoom >= MainActivity.this.zoomLevelForRouteZonesGroups));
                        }

                        @Override
                        public String toString() {
                            return MainActivity.this.toString(this.name);
                        }
                    };
                    // A new group starts with the first route and zone that produced it. Later
                    // matches are appended without duplicates in the branch below.
                    routeZonesGroup.routeIdsList.add(route.id);
                    routeZonesGroup.routeZoneIdsList.add(zone.id);
                    routeZonesGroup.addToMap();
                    routesZonesGroupsList.put(latLng, routeZonesGroup);
                } else { //Если найдена , обновляем
                    routeZonesGroup.check = true;
                    if(routeZonesGroup.routeIdsList.indexOf(route.id) == -1) {
                        routeZonesGroup.routeIdsList.add(route.id);
                    }
                    if(routeZonesGroup.routeZoneIdsList.indexOf(zone.id) == -1) {
                        routeZonesGroup.routeZoneIdsList.add(zone.id);
                    }
                }
            }
        }
        // Iterates over a copy so groups can be removed while looping.
        for(RouteZonesGroup routeZonesGroup : routesZonesGroupsList.toArray(new RouteZonesGroup[routesZonesGroupsList.size()])) {
            if(routeZonesGroup.check == false) {
                routeZonesGroup.removeFromMap();
                routesZonesGroupsList.removeByKey(routeZonesGroup.center);
            }
        }

        // The saved arrival stop is restored only while none is set. It is restored only if the
        // preference parses to exactly two numbers (latitude, longitude) that match an existing
        // group's centre exactly.
        if(routeZonesGroupArrival == null) {
            double[] doubles = Utilities.stringToDoubleArray(preferences.getString(getString(R.string.pref_key_route_zones_group_arrival), ""));
            if(doubles != null && doubles.length == 2) {
                LatLng latLng = new LatLng(doubles[0], doubles[1]);
                RouteZonesGroup routeZonesGroup = routesZonesGroupsList.getByKey(latLng);
                if(routeZonesGroup != null) {
                    setRouteZonesGroupArrival(routeZonesGroup);
                }
            }
        }
    }

    private void initializeRoutesDevices() {
        initializeRoutesDevices(httpHelper);
    }

    private synchronized void initializeRoutesDevices(HTTPHelper httpHelper) {
        if(httpHelper == null) return;
        // Marks every known device as unseen. Devices that are not marked again during this pass
        // are removed from the map and the list at the end.
        for(Device device : routesDevicesList) {
            device.check = false;
        }
        HashList<JSONRouteDevices> jsonRouteDevicesList = httpHelper.getRoutesDevicesList();

        HashList<JSONRouteDevices> jsonRouteDevicesOldList = httpHelper.getRoutesDevicesOldList();

        Log.i("print", "http helper was executed " + jsonRouteDevicesOldList.size());

        // Index 0 is read without a size check. An empty list throws here, and the exception is
        // caught and logged so the refresh continues.
        try {
            Log.i("print", "return old main lat " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lat);
            Log.i("print", "return old main lng " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lng);
        } catch (Exception e) {
            Log.i("print", "return old main error ", e);
        }

            // Position of the current entry in jsonRouteDevicesList, counted from 1
            int routeDevicesIndex = 0;
            for(JSONRouteDevices jsonRouteDevices : jsonRouteDevicesList) {
                routeDevicesIndex++;
                Route route = routesList.getByKey(jsonRouteDevices.routeId);

                if (route == null) continue;

                for (JSONDevice jsonDevice : jsonRouteDevices.devices) {
                    JSONDevice jsonDevice2 = jsonDevice;

                    // Old and current entries are paired by position, so the old list is used only
                    // when both lists have the same size. Both lists are expected to be in the
                    // same route order.
                    if (jsonRouteDevicesOldList.size() > 0
                            && jsonRouteDevicesOldList.size() == jsonRouteDevicesList.size()) {
                        // routeDevicesIndex starts at 1, so subtract one to get a list index.
                        JSONRouteDevices jsonRouteDevicesOld = jsonRouteDevicesOldList.get(routeDevicesIndex - 1);

                        // Looks up the same device in the earlier snapshot. If several entries
                        // match, the last one wins. If none match, jsonDevice2 stays the current
                        // jsonDevice.
                        for (JSONDevice j : jsonRouteDevicesOld.devices) {
                            if (j.id == jsonDevice.id) {
                                jsonDevice2 = j;
                            }
                        }
                        Log.i("print", "jsonRouteDevicesOld.devices size " + jsonRouteDevicesOld.devices.size());

                        try {
                            Log.i("print", "return old main add lat " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lat);
                            Log.i("print", "return old main add lng " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lng);
                        } catch (Exception e) {
                            Log.i("print", "return old main add error ", e);
                        }

                        Device device = routesDevicesList.getByKey(jsonDevice.id);
                        Device device2 = routesDevicesOldList.getByKey(jsonDevice2.id);

                        if (device == null) {
                            device = new Device(route, jsonDevice, jsonDevice2) {
                                @Override
                                public void addToMap(LatLng latLng) {
                                    super.addToMap(latLng);
                                    this.marker = MainActivity.this.map.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .icon(BitmapDescriptorFactory.fromBitmap(MainActivity.this.getBitmapForDeviceMarker(route, this)))
                                            .anchor(0.5f, 1f)
                                            .visible(MainActivity.this.map.getCameraPosition().zoom >= MainActivity.this.zoomLevelForRouteDevices));
                                    MarkerAnimation.animateMarkerToGB(this.marker, new LatLng(this.location.lat, this.location.lng), new LatLngInterpolator.Spherical());
                                }
                            };
                            routesDevicesList.put(device.id, device);
                            if(jsonDevice2 != null)
                                device.addToMap(new LatLng(jsonDevice2.location.lat, jsonDevice2.location.lng));
                            else
                                device.addToMap(new LatLng(jsonDevice.location.lat, jsonDevice.location.lng));
                        } else {
                            device.initialize(jsonDevice, jsonDevice2);
                            device.check = true;
                        }
                    } else {
                        // With no usable old snapshot, the lookup searches the current entry
                        // itself. The matched device therefore has the same id in the current
                        // data, and the marker starts from the current data rather than an earlier
                        // one.
                        JSONRouteDevices jsonRouteDevicesOld = jsonRouteDevicesList.get(routeDevicesIndex - 1);

                        for (JSONDevice j : jsonRouteDevicesOld.devices) {
                            if (j.id == jsonDevice.id) {
                                jsonDevice2 = j;
                            }

                        }
                        Log.i("print", "jsonRouteDevicesOld.devices size " + jsonRouteDevicesOld.devices.size());

                        try {
                            Log.i("print", "return old main add lat " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lat);
                            Log.i("print", "return old main add lng " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lng);
                        } catch (Exception e) {
                            Log.i("print", "return old main add error ", e);
                        }

                        Device device = routesDevicesList.getByKey(jsonDevice.id);
                        Device device2 = routesDevicesOldList.getByKey(jsonDevice2.id);

                        if (device == null) {
                            device = new Device(route, jsonDevice, jsonDevice2) {
                                @Override
                                public void addToMap(LatLng latLng) {
                                    super.addToMap(latLng);
                                    this.marker = MainActivity.this.map.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .icon(BitmapDescriptorFactory.fromBitmap(MainActivity.this.getBitmapForDeviceMarker(route, this)))
                                            .anchor(0.5f, 1f)
                                            .visible(MainActivity.this.map.getCameraPosition().zoom >= MainActivity.this.zoomLevelForRouteDevices));
                                    MarkerAnimation.animateMarkerToGB(this.marker, new LatLng(this.location.lat, this.location.lng), new LatLngInterpolator.Spherical());
                                }
                            };
                            routesDevicesList.put(device.id, device);
                            if(jsonDevice2 != null)
                                device.addToMap(new LatLng(jsonDevice2.location.lat, jsonDevice2.location.lng));
                            else
                                device.addToMap(new LatLng(jsonDevice.location.lat, jsonDevice.location.lng));
                        } else {
                            device.initialize(jsonDevice, jsonDevice2);
                            device.check = true;
                        }
                    }
            }
        }
        //Удаляем
        for(Device device : routesDevicesList.toArray(new Device[routesDevicesList.size()])) {
            if(device.check == false) {
                Log.i("print","routesDevicesList.removeByKey(device.id);");
                device.removeFromMap();
                routesDevicesList.removeByKey(device.id);
            }
        }
    }

    private synchronized void initializeRoutesArrival() {
        initializeRoutesArrival(httpHelper);
    }

}
