package gts.dozor_city;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import gts.dozor_city.search.RouteSearchEx;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen: shows the map of the selected city, its routes grouped into tagged panels, selected
 * routes, route zones and city markers, and reacts to map, touch and location events.
 */
public class MainActivity extends Activity implements
        View.OnClickListener,
        View.OnTouchListener,
        View.OnLongClickListener,
        OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapClickListener,
        LocationListener {

    private List<JSONCity> citiesList;
    private JSONCity city;

    private SharedPreferences preferences;
    private Handler handlerForRunnable;

    private RouteSearchEx routeSearch;

    /**
     * Routes of the current city; emptied on every city change.
     */
    public HashList<Route> routesList;
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList;
    private HashList<Device> routesDevicesList;
    /**
     * Route item views of the panels, keyed by view id and by route id.
     */
    private HashDoubleList<View> cityRoutesViewItemsList;
    private HashDoubleList<View> cityMapMenu1ViewItemsList;
    private HashDoubleList<View> cityRouteZonesViewItemsList;
    /**
     * Restored selections: each id here is added to cityMapMenu1 after the panels are built.
     */
    private List<Integer> routeIdsListSelected0;
    /**
     * Only the last id here is used, to open its route zones.
     */
    private List<Integer> routeIdsListSelected1;
    private View topMenuSelectCity;
    private View cityLoaderView;
    private View cityMapMenu00;
    private View cityMapMenu01;
    private View cityMapMenu02;
    private View cityMapMenu03;
    private View cityMapMenu04;
    private View cityMapMenu05;
    private View cityMapMenu1;
    private View msgViewForCityMapMenu10;
    private View msgViewForCityMapMenu11;
    private View cityMapMenuLabel;
    private View cityRouteZonesView;
    private View cityMarkersShowButton;
    private View cityMarkersView;
    private View cityRoutes0View;
    private View cityRoutes1View;
    private View cityRoutes2View;
    private View cityRoutes3View;
    private View cityRoutes4View;
    private View cityRoutes5View;


    private HTTPHelper httpHelper;

    /**
     * Whether city markers are drawn; set per city in selectCity.
     */
    private boolean cityMarkersShow;


    /**
     * Removes the menu item for the given route id, if present; an unknown id changes nothing but
     * the visibility updates below.
     */
    private void removeItemFromCityMapMenu1(int itemId0) {
        View view = cityMapMenu1ViewItemsList.getByKeyTwo(itemId0);
        if (view != null) {
            ((ViewGroup) cityMapMenu1).removeView(view);
            cityMapMenu1ViewItemsList.removeByKeyTwo(itemId0);
        }
        // When the last item is gone, the menu and both of its message views are hidden.
        if (cityMapMenu1ViewItemsList.isEmpty()) {
            msgViewForCityMapMenu10.setVisibility(View.GONE);
            msgViewForCityMapMenu11.setVisibility(View.GONE);
            cityMapMenu1.setVisibility(View.GONE);
        }

        // Called whether or not an item was removed.
        showMsgViewForCityMapMenu11();
    }

    /**
     * Splits routesList into six panels by the "{1}" to "{6}" tag in each route's info, lays each
     * panel out in rows that fit the screen, then sets which menu buttons and panels are shown.
     */
    private void initializeCityMapMenu() {
        Log.d("gts.dozor_city", "initializeMapMenuCity");

        HashDoubleList<View> routesViewItemsList = new HashDoubleList<>();

        List<Route> routesListTmp = new ArrayList<>(0);
        List<Route> routesListTmp2 = new ArrayList<>(0);
        List<Route> routesListTmp3 = new ArrayList<>(0);
        List<Route> routesListTmp4 = new ArrayList<>(0);
        List<Route> routesListTmp5 = new ArrayList<>(0);
        List<Route> routesListTmp6 = new ArrayList<>(0);

        List<Integer> ids = new ArrayList<>(0);

        // Each route lands in at most one bucket: the "{6}" tag is tested first, down to "{1}",
        // and ids records routes already placed. So a route tagged both {2} and {5} shows only in
        // the {5} panel, a later route with an id already placed is dropped, and a route with no
        // tag appears in no panel.
        for (Route route : routesList) {
            // matches() must cover the whole string, hence the leading and trailing .*; since .
            // does not match line breaks, an info string containing a newline never matches any
            // tag.
            if (route.info.matches(".*\\{6\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp6.add(route);
                ids.add(route.id);
            }
            if (route.info.matches(".*\\{5\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp5.add(route);
                ids.add(route.id);
            }
            if (route.info.matches(".*\\{4\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp4.add(route);
                ids.add(route.id);
            }
            if (route.info.matches(".*\\{3\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp3.add(route);
                ids.add(route.id);
            }
            if (route.info.matches(".*\\{2\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp2.add(route);
                ids.add(route.id);
            }
            if (route.info.matches(".*\\{1\\}.*")
                    && ids.indexOf(route.id) == -1) {
                routesListTmp.add(route);
                ids.add(route.id);
            }
        }

        View view;
        ViewGroup viewGroup;
        ViewGroup viewGroup0;

        // Screen size decides the column count for every panel below.
        Point size = Utilities.getDisplaySize(getWindowManager().getDefaultDisplay());
        int maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes0View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        // Rows from an earlier build are discarded first, so repeated calls do not stack
        // duplicates.
        viewGroup.removeAllViews();
        if (!routesListTmp.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp.size(); i++) {
                Route route = routesListTmp.get(i);
                // maxColumns is -1 until the first item of the bucket is measured, and any int %
                // -1 is 0; i == 0 opens the first row. After that, a new row starts every
                // maxColumns items, e.g. with 4 columns rows begin at items 0, 4 and 8.
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        // Measuring with unspecified specs gives the item's natural width; only
                        // the first item is measured, and all items in the bucket are assumed to
                        // share that width.
                        view.measure(0, 0);
                        // Landscape uses half the screen width, portrait the full width less one
                        // column. For example, at 1280x720 with a 144 px item, 640 / 144 = 4
                        // columns; in portrait at 720 px, 720 / 144 - 1 = 4. The result is capped
                        // at 7.
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes1View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp2.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp2.size(); i++) {
                Route route = routesListTmp2.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        view.measure(0, 0);
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes2View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp3.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp3.size(); i++) {
                Route route = routesListTmp3.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        view.measure(0, 0);
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes3View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp4.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp4.size(); i++) {
                Route route = routesListTmp4.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        view.measure(0, 0);
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes4View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp5.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp5.size(); i++) {
                Route route = routesListTmp5.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        view.measure(0, 0);
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes5View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp6.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp6.size(); i++) {

                Route route = routesListTmp6.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    if (maxColumns == -1) {
                        view.measure(0, 0);
                        maxColumns = size.x > size.y ?
                                (int) (((double) size.x * 0.5d) / view.getMeasuredWidth()) :
                                size.x / view.getMeasuredWidth() - 1;
                        maxColumns = Math.min(maxColumns, 7);
                    }
                }
            }
        }

        // The field is replaced only after every bucket is built, so it never refers to a
        // half-filled map.
        cityRoutesViewItemsList = routesViewItemsList;

        cityLoaderView.setVisibility(View.GONE);
        // Unlike the other buttons, this one becomes INVISIBLE rather than GONE, so it keeps its
        // space in the layout when empty.
        cityMapMenu00.setVisibility(routesListTmp.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        cityMapMenu01.setVisibility(routesListTmp2.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu02.setVisibility(routesListTmp3.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu03.setVisibility(routesListTmp4.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu04.setVisibility(routesListTmp5.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu05.setVisibility(routesListTmp6.isEmpty() ? View.GONE : View.VISIBLE);
        // A panel opens only if its stored flag is true and its menu button is visible, so a
        // stored flag for an empty bucket is ignored.
        cityRoutes0View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_0), false) &&
                cityMapMenu00.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        cityRoutes1View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_1), false) &&
                cityMapMenu01.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        cityRoutes2View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_2), false) &&
                cityMapMenu02.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        cityRoutes3View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_3), false) &&
                cityMapMenu03.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        cityRoutes4View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_4), false) &&
                cityMapMenu04.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);
        cityRoutes5View.setVisibility(preferences.getBoolean(
                getString(R.string.pref_key_map_menu_city_5), false) &&
                cityMapMenu05.getVisibility() == View.VISIBLE ?
                View.VISIBLE : View.GONE);

        // Messages are shown only when the city has routes.
        if (!routesList.isEmpty()) {
            showMsgViewForCityMapMenu0();
            showMsgViewForCityMapMenu10();
            showMsgViewForCityMapMenu11();
            showMsgViewForArrival0();
        }

        // Posted to the label's queue so restored selections are added only after the current call
        // returns and the rows built above are attached; only the last id in routeIdsListSelected1
        // opens its zones.
        cityMapMenuLabel.post(new Runnable() {
            @Override
            public void run() {
                for (int routessIdsSelected0Id : routeIdsListSelected0) {
                    addItemToCityMapMenu1(routessIdsSelected0Id);
                }
                if (!routeIdsListSelected1.isEmpty()) {
                    initializeCityRouteZones(
                            routeIdsListSelected1.get(routeIdsListSelected1.size() - 1)
                    );
                }
            }
        });
    }

    /**
     * Switches to the city at index; an index past the end selects no city. Does nothing when the
     * same city is chosen again.
     */
    private void selectCity(int index) {
        boolean cityChanged;
        JSONCity city = index < citiesList.size() ? citiesList.get(index) : null;

        // A missing city on either side always counts as a change, so choosing an out-of-range
        // index runs the full reset even when no city was selected before.
        cityChanged = city == null || this.city == null || !this.city.equals(city);

        Log.d("gts.dozor_city", "selectCity");

        if (cityChanged) {
            if (city != null) {
                // Tags later crash reports with the chosen city.
                Crashlytics.setString("city_id", city.id);
            }

            // The route search is told about the change before the old data is torn down.
            routeSearch.changeCity();

            //reset data and ui
            if (!routesList.isEmpty()) {
                // Map objects are removed before their lists are cleared below; clearing first
                // would leave them drawn with nothing holding a reference to them.
                for (Route route : routesList) {
                    route.removeFromMap(false);
                }
            }
            if (!routesDevicesList.isEmpty()) {
                for (Device device : routesDevicesList) {
                    device.removeFromMap();
                }
            }
            if (!routesZonesGroupsList.isEmpty()) {
                for (RouteZonesGroup routeZonesGroup : routesZonesGroupsList) {
                    routeZonesGroup.removeFromMap();
                }
            }

            // Must run before this.city is reassigned below, so the markers of the previous city
            // are the ones taken off the map.
            removeCityMarkersFromMap(this.city);

            routesDevicesList.clear();
            routesZonesGroupsList.clear();
            routeIdsListSelected0.clear();
            routeIdsListSelected1.clear();

            // Only the map entries are cleared here; the views themselves are removed from their
            // containers below.
            cityMapMenu1ViewItemsList.clear();
            cityRouteZonesViewItemsList.clear();

            routesList.clear();

            ((LoaderView) cityLoaderView).animate(handlerForRunnable);

            cityMapMenu00.setVisibility(View.INVISIBLE);
            cityMapMenu01.setVisibility(View.GONE);
            cityMapMenu02.setVisibility(View.GONE);
            cityMapMenu03.setVisibility(View.GONE);
            cityMapMenu04.setVisibility(View.GONE);
            cityMapMenu05.setVisibility(View.GONE);

            cityMapMenu1.setVisibility(View.GONE);
            ((ViewGroup) cityMapMenu1).removeAllViews();

            cityRoutes0View.setVisibility(View.GONE);
            cityRoutes1View.setVisibility(View.GONE);
            cityRoutes2View.setVisibility(View.GONE);
            cityRoutes3View.setVisibility(View.GONE);
            cityRoutes4View.setVisibility(View.GONE);
            cityRoutes5View.setVisibility(View.GONE);

            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes0View).getChildAt(2)).getChildAt(0)).removeAllViews();
            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes1View).getChildAt(2)).getChildAt(0)).removeAllViews();
            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes2View).getChildAt(2)).getChildAt(0)).removeAllViews();
            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes3View).getChildAt(2)).getChildAt(0)).removeAllViews();
            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes4View).getChildAt(2)).getChildAt(0)).removeAllViews();
            ((ViewGroup) ((ViewGroup) ((ViewGroup) cityRoutes5View).getChildAt(2)).getChildAt(0)).removeAllViews();

            cityRouteZonesView.setVisibility(View.GONE);

            this.city = city;

            SharedPreferences.Editor editor = preferences.edit();
            // The new city is stored as Gson JSON; with no city the entry becomes an empty string
            // rather than being removed.
            editor.putString(getString(R.string.pref_key_city_selected), this.city != null ? new Gson().toJson(this.city) : "");

            editor.remove(getString(R.string.pref_key_map_menu_city_0));
            editor.remove(getString(R.string.pref_key_map_menu_city_1));
            editor.remove(getString(R.string.pref_key_map_menu_city_2));
            editor.remove(getString(R.string.pref_key_map_menu_city_3));

            // Stored route selections are dropped so the new city starts with nothing selected.
            editor.remove(getString(R.string.pref_key_route_ids_selected0));
            editor.remove(getString(R.string.pref_key_route_ids_selected1));

            editor.apply();

            // Clears the route ids before the city is switched on the helper.
            httpHelper.setRouteIdsList(null, false);
            httpHelper.setCity(this.city);

            ((TextView) ((ViewGroup) cityMapMenuLabel).getChildAt(1))
                    .setText(city!= null ? city.name1.toUpperCase() : "");
            ((ImageView) topMenuSelectCity)
                    .setImageDrawable(city == null || city.drawable == null ?
                            new BitmapDrawable(null, (Bitmap) null) :
                            city.drawable);

            // Runs after this.city is set, so the markers menu is built for the new city.
            initializeCityMarkersMenu();

            cityMarkersView.setVisibility(View.GONE);
            ((ViewGroup) cityMarkersView.findViewById(R.id.cityMarkersBody)).removeAllViews();

            // Marker visibility is kept per city, under the preference key plus "_" plus the city
            // id, and defaults to shown; with no city it is always shown.
            cityMarkersShow =  this.city == null ||
                    preferences.getBoolean(getString(R.string.pref_key_city_markers_visible) + "_" + this.city.id, true);

            ((ImageView) ((ViewGroup) cityMarkersShowButton).getChildAt(0))
                    .setImageResource(cityMarkersShow ? R.drawable.img_040 : R.drawable.img_039);

            initializeCityMarkersOnMap();

            // Ads are requested only when a city is selected.
            if (this.city != null) {
                getAds(this.city.id);
            }
        }
    }
}
