package gts.dozor_city;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import gts.dozor_city.search.RouteSearchEx;
import java.util.List;

/**
 * Activity that owns the map and reacts to map, marker, camera, touch and location events.
 * Selected route ids, zoom thresholds and the arrival zone group are kept here and mirrored into
 * SharedPreferences.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, LocationListener {

    private SharedPreferences preferences;

    public GoogleMap map;
    private MapFragment mapFragment;

    public HashList<Route> routesList;
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList;
    private HashList<Device> routesDevicesList;
    private HashDoubleList<View> cityRoutesViewItemsList;
    private HashDoubleList<View> cityMapMenu1ViewItemsList; //[viewIds, routeIds]
    private HashDoubleList<View> cityRouteZonesViewItemsList; //[viewIds, routeZoneIds]
    private List<Integer> routeIdsListSelected0;
    private List<Integer> routeIdsListSelected1;

    private int zoomLevelForRoutes;
    private float zoomLevelForRouteDevices;
    private int zoomLevelForRouteZonesGroups;

    private View cityRouteZonesView;
    private int cityRouteZonesRouteId;

    private View cityRoutes0View;
    private View cityRoutes1View;
    private View cityRoutes2View;
    private View cityRoutes3View;
    private View cityRoutes4View;
    private View cityRoutes5View;

    private HTTPHelper httpHelper;
    private RouteSearchEx routeSearch;

    private LocationManager locationManager;
    private Marker locationMarker;
    private Circle locationCircle;

    private float[] dragStartXY;
    private Handler handlerForRunnable;
    private ImageView viewForDragMapMenu1;

    private RouteZonesGroup routeZonesGroupArrival;
    private View arrivalView;

    private View cityLocationBtn;
    private View cityLocationLoaderView;

    /**
     * Starts a new location fix. Stored lat/lng are reset to "0", which onMapReady reads as "no
     * location", so a restart before the first fix draws no stale marker.
     */
    private void startLocation() {
        cityLocationBtn.setVisibility(View.GONE);
        ((LoaderView) cityLocationLoaderView).animate(handlerForRunnable);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.pref_key_location_lat), "0");
        editor.putString(getString(R.string.pref_key_location_lng), "0");
        editor.putString(getString(R.string.pref_key_location_acc), "0");
        editor.putString(getString(R.string.pref_key_location_time), "");
        editor.apply();
        if (locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        if (locationCircle != null) {
            locationCircle.remove();
            locationCircle = null;
        }
        // Both providers are asked, each with no minimum time or distance, so every update from
        // either one reaches onLocationChanged. A disabled provider is simply skipped.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Object tag = view.getTag();
        // Handles only menu items tagged "cityMapMenu1Item". Other views fall through to return
        // false.
        if (tag != null && view.getTag().equals("cityMapMenu1Item")) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.setPressed(true);
                // The touch Y at press time. MOVE events measure the drag from here.
                dragStartXY = new float[]{event.getX(), event.getY()};
                int[] viewLocation = new int[2];
                view.getLocationInWindow(viewLocation);
                // floating copy of the menu item that follows the finger
                viewForDragMapMenu1 = new ImageView(this);
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                viewForDragMapMenu1.setImageBitmap(bitmap);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                params.leftMargin = viewLocation[0];
                params.topMargin = viewLocation[1];
                ((ViewGroup) getWindow().getDecorView()).addView(viewForDragMapMenu1, params);
                viewForDragMapMenu1.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the menu keeps the item's slot while the copy is
                // dragged.
                view.setVisibility(View.INVISIBLE);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (viewForDragMapMenu1 != null && dragStartXY != null) {
                    // the copy can only be dragged downwards
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewForDragMapMenu1.getLayoutParams();
                    // Math.max keeps topMargin from ever getting smaller. An upward finger
                    // movement leaves the copy where it is.
                    params.topMargin = (int) Math.max(params.topMargin, params.topMargin + (event.getY() - dragStartXY[1]));
                    viewForDragMapMenu1.setLayoutParams(params);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int[] viewLocation = new int[2];
                int[] dragViewLocation = new int[2];
                view.getLocationInWindow(viewLocation);
                // Without a drag copy, dragViewLocation stays at 0,0. The difference is then not
                // positive, so the item is not removed.
                if (viewForDragMapMenu1 != null) {
                    viewForDragMapMenu1.getLocationInWindow(dragViewLocation);
                }
                // dragged down by more than half of its height: the route is removed from the menu
                boolean removed = dragViewLocation[1] - viewLocation[1] > view.getHeight() / 2;
                ((ViewGroup) getWindow().getDecorView()).removeView(viewForDragMapMenu1);
                viewForDragMapMenu1 = null;
                if (removed) {
                    hideMsgViewForCityMapMenu11();
                    int routeId = cityMapMenu1ViewItemsList.getKeyTwoByKeyOne(view.getId());
                    // Closes the zones panel only if it is showing the route being removed.
                    if (cityRouteZonesRouteId == routeId) {
                        hideCityRouteZonesView();
                    }
                    routeIdsListSelected0.remove(Integer.valueOf(routeId));
                    routeIdsListSelected1.remove(Integer.valueOf(routeId));
                    initializeCityRoutesItem(cityRoutesViewItemsList.getByKeyTwo(routeId), routesList.getByKey(routeId));
                    removeItemFromCityMapMenu1(routeId);
                    Route route = routesList.getByKey(routeId);
                    if (route != null) {
                        // The argument is true only while no arrival zone group is selected.
                        route.removeFromMap(routeZonesGroupArrival == null);
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.pref_key_route_ids_selected0), Utilities.toString(routeIdsListSelected0));
                    editor.putString(getString(R.string.pref_key_route_ids_selected1), Utilities.toString(routeIdsListSelected1));
                    editor.apply();
                    // The HTTP helper takes only the first selection list.
                    httpHelper.setRouteIdsList(routeIdsListSelected0);
                    if (routeIdsListSelected0.isEmpty()) {
                        initializeRoutesDevices();
                    }
                    initializeRoutesArrival();
                    // true consumes the gesture. The original item stays invisible because it has
                    // left the menu.
                    return true;
                }
                // Not dragged far enough: the item is shown again. Returning false lets the view's
                // own click and long-click handling run.
                view.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        try {
            // moves the map's built-in controls away from the screen edges
            final ViewGroup parent = (ViewGroup) mapFragment.getView().findViewById(2).getParent();
            // Posted so that the controls have been measured; getWidth and getHeight would be 0
            // before layout.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Resources resources = getResources();
                        View topControl = parent.getChildAt(4);
                        View bottomControl = mapFragment.getView().findViewById(1);
                        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(topControl.getWidth(), topControl.getHeight());
                        topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // Margins are given in dp and converted to px. Example: at density 2.0, 2
                        // dp = 4 px and 45 dp = 90 px.
                        topParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, resources.getDisplayMetrics()), 0, 0);
                        topControl.setLayoutParams(topParams);
                        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(bottomControl.getWidth(), bottomControl.getHeight());
                        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        bottomParams.setMargins(0, 0,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics()),
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, resources.getDisplayMetrics()));
                        bottomControl.setLayoutParams(bottomParams);
                    } catch (Exception e) {
                        Log.e("gts.dozor_city", e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e("gts.dozor_city", e.getMessage(), e);
        }
        map.setBuildingsEnabled(false);
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        // The last saved zoom, or the integer resource when none has been saved yet.
        float zoom = preferences.getFloat(getString(R.string.pref_key_map_zoom_level), getResources().getInteger(R.integer.map_zoom_level_default));
        double centerLat = Double.parseDouble(preferences.getString(getString(R.string.pref_key_map_center_lat), "0"));
        double centerLng = Double.parseDouble(preferences.getString(getString(R.string.pref_key_map_center_lng), "0"));
        // A saved center with latitude or longitude exactly 0 counts as unset, and the camera goes
        // to the city instead.
        if (centerLat != 0 && centerLng != 0) {
            mapCameraMoveToCity(false, CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLng), zoom));
        } else {
            mapCameraMoveToCity(false);
        }
        double locationLat = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_lat), "0"));
        double locationLng = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_lng), "0"));
        double locationAcc = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_acc), "0"));
        if (locationLat != 0 && locationLng != 0) {
            LatLng position = new LatLng(locationLat, locationLng);
            // The accuracy circle is drawn only for a positive accuracy. The marker is drawn
            // either way.
            if (locationAcc > 0) {
                locationCircle = map.addCircle(new CircleOptions().center(position).fillColor(-1862689453).strokeWidth(0).radius(locationAcc).visible(true));
            }
            // Anchor 0.5, 1.0 puts the bottom center of the icon on the position.
            locationMarker = map.addMarker(new MarkerOptions().position(
                    position).icon(BitmapDescriptorFactory.fromBitmap(
                    getBitmapForLocationMarker())).anchor(0.5f, 1.0f).visible(true));
        }
        initializeCityMarkersOnMap();
    }

    @Override
    public void onMapClick(LatLng position) {
        Log.d("gts.dozor_city", "Click on: " + position.toString());
        // Route search gets the click first. If it consumes the click, no panel is touched.
        if (routeSearch.onMapClick(position)) {
            return;
        }
        boolean hidden = false;
        if (cityRoutes0View.getVisibility() == View.VISIBLE) {
            cityRoutes0View.setVisibility(View.GONE);
            hidden = true;
        }
        if (cityRoutes1View.getVisibility() == View.VISIBLE) {
            cityRoutes1View.setVisibility(View.GONE);
            hidden = true;
        }
        if (cityRoutes2View.getVisibility() == View.VISIBLE) {
            cityRoutes2View.setVisibility(View.GONE);
            hidden = true;
        }
        if (cityRoutes3View.getVisibility() == View.VISIBLE) {
            cityRoutes3View.setVisibility(View.GONE);
            hidden = true;
        }
        if (cityRoutes4View.getVisibility() == View.VISIBLE) {
            cityRoutes4View.setVisibility(View.GONE);
            hidden = true;
        }
        if (cityRoutes5View.getVisibility() == View.VISIBLE) {
            cityRoutes5View.setVisibility(View.GONE);
            hidden = true;
        }
        // Preferences are reapplied only if at least one panel was actually closed.
        if (hidden) {
            applyPreferencesCityRoutesViews();
        }
        hideCityRouteZonesView();
    }

    /**
     * Selects the arrival zone group, or clears it when given null. Its center is saved as a
     * lat/lng pair so the choice can be restored.
     */
    private void setRouteZonesGroupArrival(RouteZonesGroup routeZonesGroupArrival) {
        SharedPreferences.Editor editor = preferences.edit();
        if (routeZonesGroupArrival != null) {
            hideMsgViewForArrival1();
            this.routeZonesGroupArrival = routeZonesGroupArrival;
            httpHelper.setRoutesZonesIdsList(Utilities.toString(routeZonesGroupArrival.routeZoneIdsList));
            initializeRoutesArrival();
            if (routeZonesGroupArrival.marker != null) {
                routeZonesGroupArrival.marker.setVisible(true);
                routeZonesGroupArrival.marker.showInfoWindow();
            }
            arrivalView.setVisibility(View.VISIBLE);
            editor.putString(getString(R.string.pref_key_route_zones_group_arrival), Utilities.toString(new double[]{
                    this.routeZonesGroupArrival.center.latitude,
                    this.routeZonesGroupArrival.center.longitude
            }));
        } else {
            if (this.routeZonesGroupArrival != null && this.routeZonesGroupArrival.marker != null) {
                this.routeZonesGroupArrival.marker.hideInfoWindow();
                // On clear, the marker stays visible only if the current zoom is at or above the
                // zone-group threshold, like the other group markers.
                this.routeZonesGroupArrival.marker.setVisible(map.getCameraPosition().zoom >= zoomLevelForRouteZonesGroups);
            }
            this.routeZonesGroupArrival = null;
            httpHelper.setRoutesZonesIdsList(null);
            arrivalView.setVisibility(View.GONE);
            ((TextView) arrivalView.findViewById(R.id.arrivalViewTitle)).setText("");
            TableLayout arrivalViewBody0 = arrivalView.findViewById(R.id.arrivalViewBody0);
            TableLayout arrivalViewBody1 = arrivalView.findViewById(R.id.arrivalViewBody1);
            TableLayout arrivalViewBody2 = arrivalView.findViewById(R.id.arrivalViewBody2);
            // Keeps the first row of each table and removes the rest.
            if (arrivalViewBody0.getChildCount() > 1) {
                arrivalViewBody0.removeViews(1, arrivalViewBody0.getChildCount() - 1);
            }
            if (arrivalViewBody1.getChildCount() > 1) {
                arrivalViewBody1.removeViews(1, arrivalViewBody1.getChildCount() - 1);
            }
            if (arrivalViewBody2.getChildCount() > 1) {
                arrivalViewBody2.removeViews(1, arrivalViewBody2.getChildCount() - 1);
            }
            editor.remove(getString(R.string.pref_key_route_zones_group_arrival));
        }
        editor.apply();
    }

    /**
     * Rebuilds the zones panel. The panel is always emptied first. It is filled only if the route
     * exists and differs from the one already shown, so asking for the shown route leaves the
     * panel empty.
     */
    private synchronized void initializeCityRouteZones(int routeId) {
        TextView title = cityRouteZonesView.findViewById(R.id.cityRouteZonesTitle);
        ViewGroup body = cityRouteZonesView.findViewById(R.id.cityRouteZonesBody);
        title.setText("");
        body.removeAllViews();
        cityRouteZonesViewItemsList.clear();
        Route route = routesList.getByKey(routeId);
        if (route != null && cityRouteZonesRouteId != routeId) {
            cityRouteZonesRouteId = routeId;
            title.setText(route.shortName);
            int zoneIndex = 0;
            for (JSONRouteZone zone : route.zones) {
                View row = getLayoutInflater().inflate(R.layout.city_route_zone_row, body, false);
                // Generated ids let a row click be mapped back to its zone id through
                // cityRouteZonesViewItemsList.
                row.setId(generateViewId());
                row.setOnClickListener(this);
                ((TextView) ((ViewGroup) row).getChildAt(0)).setText(String.valueOf(zoneIndex + 1));
                ((TextView) ((ViewGroup) row).getChildAt(1)).setText(toString(zone.name));
                cityRouteZonesViewItemsList.put(row.getId(), zone.id, row);
                body.addView(row);
                zoneIndex++;
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // The previous zoom comes from preferences, with 0 when none is stored. It must be read
        // before the write at the end of this method.
        float zoomOld = preferences.getFloat(getString(R.string.pref_key_map_zoom_level), 0);
        Log.d("gts.dozor_city", "zoom old: " + zoomOld + ", zoom new: " + position.zoom);
        if (zoomOld != position.zoom) {
            showMsgViewForArrival1();
            // null: the zoom did not cross the threshold, visibility stays as it is
            Boolean routesVisible;
            if (zoomOld >= zoomLevelForRoutes && position.zoom < zoomLevelForRoutes) {
                routesVisible = false;
            } else if (zoomOld < zoomLevelForRoutes && position.zoom >= zoomLevelForRoutes) {
                routesVisible = true;
            } else {
                routesVisible = null;
            }
            Boolean routeZonesGroupsVisible;
            if (zoomOld >= zoomLevelForRouteZonesGroups && position.zoom < zoomLevelForRouteZonesGroups) {
                routeZonesGroupsVisible = false;
            } else if (zoomOld < zoomLevelForRouteZonesGroups && position.zoom >= zoomLevelForRouteZonesGroups) {
                routeZonesGroupsVisible = true;
            } else {
                routeZonesGroupsVisible = null;
            }
            Boolean devicesVisible;
            if (zoomOld >= zoomLevelForRouteDevices && position.zoom < zoomLevelForRouteDevices) {
                devicesVisible = false;
            } else if (zoomOld < zoomLevelForRouteDevices && position.zoom >= zoomLevelForRouteDevices) {
                devicesVisible = true;
            } else {
                devicesVisible = null;
            }
            if (routesVisible != null) {
                // Iterates over an array snapshot, not the list itself.
                for (Route route : routesList.toArray(new Route[routesList.size()])) {
                    route.setVisible(routesVisible);
                }
            }
            if (routeZonesGroupsVisible != null) {
                for (RouteZonesGroup group : (RouteZonesGroup[]) routesZonesGroupsList.toArray(new RouteZonesGroup[routesZonesGroupsList.size()])) {
                    // The selected arrival group's marker is left out, so zooming never hides it.
                    if ((routeZonesGroupArrival == null || !routeZonesGroupArrival.center.equals(group.center)) && group.marker != null) {
                        group.marker.setVisible(routeZonesGroupsVisible);
                    }
                }
            }
            if (devicesVisible != null) {
                for (Device device : routesDevicesList.toArray(new Device[routesDevicesList.size()])) {
                    if (device.marker != null) {
                        device.marker.setVisible(devicesVisible);
                    }
                }
                // Once devices are hidden, the arrival selection is dropped as well.
                if (!devicesVisible && routeZonesGroupArrival != null) {
                    setRouteZonesGroupArrival(null);
                }
            }
        }
        // Saved even when only the center moved, so onMapReady restores the last view.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(getString(R.string.pref_key_map_zoom_level), position.zoom);
        editor.putString(getString(R.string.pref_key_map_center_lat), String.valueOf(position.target.latitude));
        editor.putString(getString(R.string.pref_key_map_center_lng), String.valueOf(position.target.longitude));
        editor.apply();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d("gts.dozor_city", "onMarkerClick");
        // Route search gets the marker click first.
        if (routeSearch.onMarkerClick(marker.getPosition())) {
            return true;
        }
        // Zone groups are looked up by the marker's position, so any marker at exactly a group's
        // center counts as that group.
        RouteZonesGroup routeZonesGroup = routesZonesGroupsList.getByKey(marker.getPosition());
        if (routeZonesGroup == null) {
            for (Device device : (Device[]) routesDevicesList.toArray(new Device[routesDevicesList.size()])) {
                if (device.marker != null && device.marker.equals(marker)) {
                    // The label is toggled only for devices that have a non-empty number. The
                    // device is then redrawn at its current position.
                    if (!device.govNumber.isEmpty()) {
                        // toggles the government number label of the device
                        device.govNumberVisible ^= true;
                        device.addToMap(new LatLng(device.marker.getPosition().latitude, device.marker.getPosition().longitude));
                    }
                    return true;
                }
            }
            // Any other marker just opens its info window. Returning true skips the map's default
            // click handling.
            marker.showInfoWindow();
            return true;
        }
        hideMsgViewForArrival1(true);
        // Clicking the selected group again deselects it. Any other group first closes all route
        // panels and then becomes the arrival group.
        if (routeZonesGroupArrival != null && routeZonesGroupArrival.equals(routeZonesGroup)) {
            setRouteZonesGroupArrival(null);
        } else {
            cityRoutes0View.setVisibility(View.GONE);
            cityRoutes1View.setVisibility(View.GONE);
            cityRoutes2View.setVisibility(View.GONE);
            cityRoutes3View.setVisibility(View.GONE);
            cityRoutes4View.setVisibility(View.GONE);
            cityRoutes5View.setVisibility(View.GONE);
            cityRouteZonesView.setVisibility(View.GONE);
            applyPreferencesCityRoutesViews();
            setRouteZonesGroupArrival(routeZonesGroup);
        }
        return true;
    }
}
