package gts.dozor_city;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import gts.dozor_city.search.RouteSearchEx;
import java.util.List;

public class MainActivity extends Activity implements
        View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener, LocationListener {

    private SharedPreferences preferences;

    private View topMenuCity;
    private View topMenuRoute;
    private View topMenuSelectCity;
    private View cityMarkersShowButton;
    private View cityLocationBtn;
    private View cityMapMenu00;
    private View cityMapMenu01;
    private View cityMapMenu02;
    private View cityMapMenu03;
    private View cityMapMenu04;
    private View cityMapMenu05;
    private View cityRoutes0View;
    private View cityRoutes0ViewCloseButton;
    private View cityRoutes1View;
    private View cityRoutes1ViewCloseButton;
    private View cityRoutes2View;
    private View cityRoutes2ViewCloseButton;
    private View cityRoutes3View;
    private View cityRoutes3ViewCloseButton;
    private View cityRoutes4View;
    private View cityRoutes4ViewCloseButton;
    private View cityRoutes5View;
    private View cityRoutes5ViewCloseButton;
    private View cityMapMenuLabel;
    private View cityMapMenu0;
    private View cityMapMenu1;
    private View cityRouteZonesView;
    private View cityRouteZonesViewCloseButton;
    private View cityMarkersView;
    private View cityMarkersViewCloseButton;
    private View arrivalView;
    private View arrivalViewCloseButton;

    private int routesSelectedMax;
    private JSONCity city;
    public HashList<Route> routesList;
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList;
    private RouteZonesGroup routeZonesGroupArrival;
    private HashDoubleList<View> cityMarkersMenuItemsList;
    private int cityMarkersId;
    private HashDoubleList<View> cityMarkersRowsList;
    private HashDoubleList<View> cityRoutesViewItemsList;
    private HashDoubleList<View> cityRouteZonesViewItemsList;
    private HashDoubleList<View> cityMapMenu1ViewItemsList;
    public GoogleMap map;
    private AlertDialog selectCityDialog;
    private HTTPHelper httpHelper;
    private RouteSearchEx routeSearch;
    private List<Integer> routeIdsListSelected0;
    private List<Integer> routeIdsListSelected1;
    private HashDoubleList<View> selectCitiesViewRowsList;
    private LocationManager locationManager;

    private boolean onSearchTab;
    private boolean cityMarkersShow;
    private int cityRouteZonesRouteId;
    private int zoomLevelForRouteZonesGroups;

    @Override
    public void onClick(View v) {
        LatLng latLng;
        if (v.equals(topMenuRoute)) {
            onSearchTab = true;
            // The search tab locks the screen to portrait. The city tab releases the lock again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((ViewGroup) topMenuCity).getChildAt(1).setBackground(null);
            ((ViewGroup) topMenuRoute).getChildAt(1)
                    .setBackgroundResource(R.drawable.top_menu_item_text_selected);
            cityMapMenu0.setVisibility(INVISIBLE);
            routeSearch.showControls(true);
            cityLocationBtn.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes5View.setVisibility(GONE);
            cityMapMenu1.setVisibility(GONE);
        }
        if (v.equals(topMenuCity)) {
            onSearchTab = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((ViewGroup) topMenuRoute).getChildAt(1).setBackground(null);
            ((ViewGroup) topMenuCity).getChildAt(1)
                    .setBackgroundResource(R.drawable.top_menu_item_text_selected);
            cityMapMenu0.setVisibility(VISIBLE);
            routeSearch.showControls(false);
            cityLocationBtn.setVisibility(VISIBLE);
            cityMapMenu1.setVisibility(VISIBLE);
        }
        // The return keeps a city-selection click out of the chain below.
        if (v.equals(topMenuSelectCity) || v.equals(cityMapMenuLabel)) {
            hideMsgViewForSelectCity();
            getSelectCityDialog().show();
            return;
        }
        // The markers toggle does not end the checks below
        if (v.equals(cityMarkersShowButton)) {
            cityMarkersShow = !cityMarkersShow;
            ((ImageView) ((ViewGroup) cityMarkersShowButton).getChildAt(0)).setImageResource(cityMarkersShow
                    ? R.drawable.img_040
                    : R.drawable.img_039);
            if (cityMarkersShow) {
                initializeCityMarkersOnMap();
            }
            else {
                removeCityMarkersFromMap(city);
            }
            SharedPreferences.Editor editor = preferences.edit();
            // The key includes the city id, so each city remembers its own marker visibility.
            editor.putBoolean(getString(R.string.pref_key_city_markers_visible) +
                    "_" + city.id, cityMarkersShow);
            editor.apply();
        }
        // From here on this is one if/else chain, so only one branch runs per click. The tab and
        // marker checks above do not stop a click from also reaching this chain.
        if (v.getTag() != null && v.getTag().equals("selectCityRow")) {
            selectCity(selectCitiesViewRowsList.getKeyTwoByKeyOne(v.getId()));
            mapCameraMoveToCity(true);
            selectCityDialog.dismiss();
        }
        else if (v.equals(cityMapMenu00) || v.equals(cityRoutes0ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes0View.setVisibility(cityRoutes0View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.equals(cityMapMenu01) || v.equals(cityRoutes1ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes1View.setVisibility(cityRoutes1View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.equals(cityMapMenu02) || v.equals(cityRoutes2ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes2View.setVisibility(cityRoutes2View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.equals(cityMapMenu03) || v.equals(cityRoutes3ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes3View.setVisibility(cityRoutes3View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.equals(cityMapMenu04) || v.equals(cityRoutes4ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes4View.setVisibility(cityRoutes4View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.equals(cityMapMenu05) || v.equals(cityRoutes5ViewCloseButton)) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes4View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            cityRoutes0View.setVisibility(GONE);
            hideCityRouteZonesView();
            cityRoutes5View.setVisibility(cityRoutes5View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            applyPreferencesCityRoutesViews();
        }
        else if (v.getTag() != null && v.getTag().equals("cityRouteItem")) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            int routeId = cityRoutesViewItemsList.getKeyTwoByKeyOne(v.getId());
            Route route = routesList.getByKey(routeId);
            if (route != null) {
                // The two lists are kept so that routeIdsListSelected1 holds ids that are also in
                // routeIdsListSelected0. The branches below only add to selected1 an id that is
                // added to, or already in, selected0.
                boolean isRoute0Selected = routeIdsListSelected0.indexOf(routeId) >= 0;
                boolean isRoute1Selected = routeIdsListSelected1.indexOf(routeId) >= 0;
                // Clicking a route that is in routeIdsListSelected1 drops it from both lists and
                // takes it off the map.
                if (isRoute1Selected) {
                    // The Integer cast makes List.remove(Object) remove the route id by value.
                    // Passing the plain int would call remove(int) and treat the id as a list
                    // index.
                    routeIdsListSelected0.remove((Integer)routeId);
                    routeIdsListSelected1.remove((Integer)routeId);
                    removeItemFromCityMapMenu1(routeId);
                    route.removeFromMap(routeZonesGroupArrival == null);
                }
                else if (isRoute0Selected) {
                    // A route that is in selected0 only is removed if another route holds the
                    // selected1 slot. If that slot is empty, the route is promoted into it and
                    // stays on the map.
                    if (!routeIdsListSelected1.isEmpty()) {
                        routeIdsListSelected0.remove((Integer)routeId);
                        removeItemFromCityMapMenu1(routeId);
                        route.removeFromMap(routeZonesGroupArrival == null);
                    }
                    else {
                        routeIdsListSelected1.add(routeId);
                        initializeRoutesZIndex();
                        addItemToCityMapMenu1(routeId);
                    }
                }
                else {
                    routeIdsListSelected0.add(routeId);
                    while (!routeIdsListSelected1.isEmpty()) {
                        int routeId1 = routeIdsListSelected1.remove(0);
                        View routeViewItem = cityRoutesViewItemsList.getByKeyTwo(routeId1);
                        // getByKeyTwo returns null for a route with no row in the current list, so
                        // only existing rows are redrawn.
                        if (routeViewItem != null) {
                            initializeCityRoutesItem(routeViewItem, routesList.getByKey(routeId1));
                        }
                    }
                    routeIdsListSelected1.add(routeId);
                    addItemToCityMapMenu1(routeId);
                    route.addToMap(routeZonesGroupArrival == null);
                    // The oldest selections are dropped first until the limit holds. With
                    // routesSelectedMax 3 and selected0 [4, 7, 9], clicking 12 gives [4, 7, 9,
                    // 12], then 4 is removed to leave [7, 9, 12].
                    while (routeIdsListSelected0.size() > routesSelectedMax) {
                        int routeId1 = routeIdsListSelected0.remove(0);
                        removeItemFromCityMapMenu1(routeId1);
                        View routeViewItem = cityRoutesViewItemsList.getByKeyTwo(routeId1);
                        if (routeViewItem != null) {
                            initializeCityRoutesItem(routeViewItem, routesList.getByKey(routeId1));
                        }
                        Route route1 = routesList.getByKey(routeId1);
                        if (route1 != null) {
                            route1.removeFromMap(routeZonesGroupArrival == null);
                        }
                    }
                }
                // The clicked row is redrawn only after both lists have changed, so it shows the
                // final selection state.
                initializeCityRoutesItem(v, routesList.getByKey(routeId));
                // Both lists are saved on every route click, so the selection survives a restart
                // in the state just shown.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_route_ids_selected0),
                        Utilities.toString(routeIdsListSelected0));
                editor.putString(getString(R.string.pref_key_route_ids_selected1),
                        Utilities.toString(routeIdsListSelected1));
                editor.apply();
                httpHelper.setRouteIdsList(routeIdsListSelected0);
                // Devices are re-initialized only once no route is selected.
                if (routeIdsListSelected0.isEmpty()) {
                    initializeRoutesDevices();
                }
                // Arrival data is refreshed after every route click, whether the route was added
                // or removed.
                initializeRoutesArrival();
            }
        }
        else if (v.getTag() != null && v.getTag().equals("cityMarkersMenuItem")) {
            int markersId = cityMarkersMenuItemsList.getKeyTwoByKeyOne(v.getId());
            initializeCityMarkers(markersId);
            cityMarkersView.setVisibility(VISIBLE);
        }
        else if (v.equals(cityMarkersViewCloseButton)) {
            hideCityMarkersView();
        }
        else if (v.getTag() != null && v.getTag().equals("cityMarkersRow")) {
            int markerId = cityMarkersRowsList.getKeyTwoByKeyOne(v.getId());
            // A stale cityMarkersId or markerId that is out of range means the camera does not
            // move. The markers view is still hidden at the end of the branch.
            JSONMarkers markers = cityMarkersId >= 0 && cityMarkersId < city.markers.size()
                    ? city.markers.get(cityMarkersId)
                    : null;
            if (markers != null) {
                JSONMarker marker = markerId >= 0 && markerId < markers.list.size()
                        ? markers.list.get(markerId)
                        : null;
                // A latitude or longitude of exactly 0 is treated as a missing position, and the
                // camera is not moved.
                if (marker != null && marker.latLng != null &&
                        marker.latLng.lat != 0 && marker.latLng.lng != 0) {
                    latLng = new LatLng(marker.latLng.lat, marker.latLng.lng);
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevelForRouteZonesGroups));
                    if (marker.marker != null) {
                        marker.marker.showInfoWindow();
                    }
                }
            }
            hideCityMarkersView();
        }
        else if (v.getTag() != null && v.getTag().equals("cityMapMenu1Item")) {
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            hideMsgViewForCityMapMenu10();
            hideMsgViewForCityMapMenu11();
            int routeId = cityMapMenu1ViewItemsList.getKeyTwoByKeyOne(v.getId());
            // Tapping a different route rebuilds the zone list for it. Tapping the route already
            // shown only toggles the zones view.
            if (cityRouteZonesRouteId != routeId) {
                cityRoutes0View.setVisibility(GONE);
                cityRoutes1View.setVisibility(GONE);
                cityRoutes2View.setVisibility(GONE);
                cityRoutes3View.setVisibility(GONE);
                cityRoutes4View.setVisibility(GONE);
                cityRoutes5View.setVisibility(GONE);
                initializeCityRouteZones(routeId);
                cityRouteZonesView.setVisibility(VISIBLE);
                showMsgViewForArrival0();
                applyPreferencesCityRoutesViews();
            }
            else {
                if (cityRouteZonesView.getVisibility() == VISIBLE) {
                    hideCityRouteZonesView();
                }
                else {
                    cityRouteZonesView.setVisibility(VISIBLE);
                    showMsgViewForArrival0();
                }
            }
        }
        else if (v.equals(cityRouteZonesViewCloseButton)) {
            hideCityRouteZonesView();
        }
        else if (v.getTag() != null && v.getTag().equals("cityRouteZoneRow")) {
            int routeZoneId = cityRouteZonesViewItemsList.getKeyTwoByKeyOne(v.getId());
            Route route = routesList.getByKey(cityRouteZonesRouteId);
            if (route != null) {
                for (JSONRouteZone routeZone : route.zones) {
                    // Only the first zone with a matching id is used. The group lookup is keyed by
                    // LatLng, so it only finds a group whose center equals the zone center
                    // exactly.
                    if (routeZoneId == routeZone.id) {
                        latLng = new LatLng(routeZone.center.lat, routeZone.center.lng);
                        RouteZonesGroup routeZonesGroup = routesZonesGroupsList.getByKey(latLng);
                        if (routeZonesGroup != null) {
                            setRouteZonesGroupArrival(routeZonesGroup);
                        }
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevelForRouteZonesGroups));
                        break;
                    }
                }
            }
            hideMsgViewForArrival0();
            hideCityRouteZonesView();
        }
        else if (v.equals(arrivalViewCloseButton)) {
            // Closing the arrival view clears the arrival group. Later route add and remove calls
            // then receive true.
            setRouteZonesGroupArrival(null);
        }
        else if (v.equals(arrivalView)) {
            if (routeZonesGroupArrival != null) {
                // The camera moves only for a center with positive latitude. A center at 0 or
                // south of the equator is skipped, but the info window is still shown.
                if (routeZonesGroupArrival.center.latitude > 0) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(routeZonesGroupArrival.center, zoomLevelForRouteZonesGroups));
                }
                if (routeZonesGroupArrival.marker != null) {
                    routeZonesGroupArrival.marker.showInfoWindow();
                }
            }
        }
        else if (v.equals(cityLocationBtn)) {
            // Below API 23 there is no runtime permission check, so only the providers are tested.
            // If both GPS and network are off, the settings dialog is shown instead of starting
            // location.
            if (Build.VERSION.SDK_INT < 23) {
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    getLocationSettingDialog().show();
                }
                else {
                    startLocation();
                }
            }
            else {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                            !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        getLocationSettingDialog().show();
                    }
                    else {
                        startLocation();
                    }
                }
                else {
                    // Request code 1000 must match the check in onRequestPermissionsResult, or a
                    // grant will not restart location.
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 1000);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permissions are checked again instead of reading grantResults. Both must be granted
        // for anything to happen, and a denial leaves the button doing nothing until it is tapped
        // again.
        if (requestCode == 1000 &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Re-running the button click repeats the provider check, so a grant with both
            // providers off still shows the settings dialog.
            onClick(cityLocationBtn);
        }
    }
}
