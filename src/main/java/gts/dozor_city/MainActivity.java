/*
 * Drives the city transit map screen. On creation it restores the saved city, its cached icons,
 * the zoom thresholds, the selected route ids and the hint flags from SharedPreferences, then
 * builds an HTTPHelper whose result codes arrive on handlerForHttpHelper and trigger the
 * initialize methods that rebuild routes, stop groups, vehicle markers and arrival tables. Taps
 * pass through onClick and onTouch, and map events through onCameraChange, onMarkerClick and
 * onMapClick; each change to the selection is written back to preferences and handed to the helper
 * with setRouteIdsList. Work that needs the map waits for onMapReady, because map is null before
 * it. Ads are fetched per city with Volley and shown as a rotating banner, a full-screen
 * AdsActivity or an AdView.
 */
package gts.dozor_city;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import gts.dozor_city.search.RouteSearchEx;
import io.fabric.sdk.android.Fabric;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.Date;
import android.graphics.Point;
import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.CameraPosition;
import android.graphics.Matrix;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import com.google.android.gms.maps.model.LatLngBounds;
import android.net.Uri;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main map screen of the app.
 * <p>
 * Map screen activity. Its one-time hint views show in a fixed order: each show method returns
 * while an earlier hint's DoShow flag is still true or a competing hint is on screen.
 * <p>
 * Activity that owns the map and reacts to map, marker, camera, touch and location events.
 * Selected route ids, zoom thresholds and the arrival zone group are kept here and mirrored into
 * SharedPreferences.
 * <p>
 * Main screen: shows the map of the selected city, its routes grouped into tagged panels, selected
 * routes, route zones and city markers, and reacts to map, touch and location events.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener,
        OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        LocationListener {

    /**
     * Request code for both ad launches, the banner link and AdsActivity; onActivityResult
     * compares against it.
     */
    public  static final int         AD_REQUEST                    = 1;

    private static final String      LOG_TAG                       = "gts.dozor_city";

    /**
     * Base address of the ad endpoint. A system property with this name replaces the built-in
     * default; getAds and displayFullscreenAd append the city query to it.
     */
    private static final String      URL_ADS                       = System.getProperty("gts.dozor_city.ads_url", "https://api.citybus.example");

    /**
     * Request code for the runtime location permission prompt started from the location button;
     * onRequestPermissionsResult only acts on this value.
     */
    private static final int         REQUEST_CODE_LOCATION_PERMISSION = 1000;

    private static final int         CITY_ROUTE_ITEM_ID         = 1000000000;

    /**
     * Width in screen pixels of every polyline drawn by the Route subclass created in
     * initializeRoutes.
     */
    private static final float       ROUTE_LINE_WIDTH           = 6;

    /**
     * Alpha part given to Utilities.stringToColor together with a route's outline colour; the same
     * pair colours route lines, strip items and device marker tips, so all of them match.
     */
    private static final String      ROUTE_LINE_STROKE_ALPHA    = "B2";

    /**
     * Formats the time of each location reading; the text is stored in preferences and printed on
     * the location marker by getBitmapForLocationMarker.
     */
    private static final SimpleDateFormat DATETIME_FORMAT       = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Backing counter for generateViewId. It starts at 1, so the first generated id is neither
     * View.NO_ID nor 0.
     */
    private static final AtomicInteger GENERATED_ID             = new AtomicInteger(1);

    /**
     * Fires displayFullscreenAd once, 3 s after a mode 1 ad response; the next response replaces
     * it and onDestroy cancels it.
     */
    Timer                            adTimer;
    /**
     * Repeats the random banner swap at the first banner's interval; cancelled and replaced on
     * each mode 1 response and in onDestroy.
     */
    Timer                            bannerAdTimer;
    /**
     * Volley queue for both ad requests, created with the application context and stopped in
     * onDestroy.
     */
    RequestQueue                     adsRequestQueue;
    AdView                           adView;
    /**
     * Image view for custom banners; getAds looks it up again on each response before it uses it.
     */
    ImageView                        customAdView;

    /**
     * Created in initializeGUIElements. onMapReady also looks inside its view tree to move the
     * built-in zoom and compass controls.
     */
    private MapFragment              mapFragment;
    //Данные с сервера (конкретный город)
    public  GoogleMap                map;
    /**
     * Receives the HTTPHelper result codes; its dispatchMessage in onCreate decides which
     * initialize method runs for each code.
     */
    private Handler                  handlerForHttpHelper;
    /**
     * Drives the LoaderView animations for the city loader and the location loader.
     */
    private Handler                  handlerForRunnable;

    private LocationManager          locationManager;
    private Marker                   locationMarker;
    private Circle                   locationCircle;
    /**
     * Template view for the location marker; it is inflated once and redrawn into a new bitmap for
     * every marker.
     */
    private View                     locationMarkerView;
    /**
     * Template for vehicle markers. getBitmapForDeviceMarker fills it for one device, measures it
     * and draws it to a bitmap, so the fields of an earlier device are overwritten on each call.
     */
    private View                     deviceMarkerView;
    /**
     * Cached by getLocationSettingDialog. A non-null value tells onResume that the dialog was
     * built, so the user may be back from the settings screen.
     */
    private AlertDialog              locationSettingDialog = null;

    /**
     * Time of the previous resume, read from preferences in onResume to decide whether the hints
     * are replayed.
     */
    private long                     runLastTime;

    /**
     * City now on screen, or null. Comparing with it decides whether selectCity does any work and
     * whether dispatchMessage drops a message that carries another city.
     */
    private JSONCity                 city;

    /**
     * Cities delivered by the helper with code 4; selectCity and the picker rows work with indices
     * into this list.
     */
    private List<JSONCity>           citiesList                    = new ArrayList<>();
    /**
     * Keys: picker row view id, then index into citiesList; refilled each time getSelectCityDialog
     * rebuilds the dialog.
     */
    private HashDoubleList<View>     selectCitiesViewRowsList      = new HashDoubleList<>();
    private View                     cityLoaderView;
    /**
     * Built lazily by getSelectCityDialog and set to null when a new city list arrives, so the
     * next opening shows the current list.
     */
    private AlertDialog              selectCityDialog;

    private View                     topMenuCity;
    private View                     topMenuRoute;
    private View                     topMenuSelectCity;

    private View                     cityMapMenuLabel;
    private View                     cityMapMenu0;
    private View                     cityMapMenu00;
    private View                     cityMapMenu01;
    private View                     cityMapMenu02;
    private View                     cityMapMenu03;
    private View                     cityMapMenu04;
    private View                     cityMapMenu05;
    private View                     cityMapMenu1;

    //Для данных кнопки меню
    private HashDoubleList<View>     cityMarkersMenuItemsList      = new HashDoubleList<>();

    //Для данных кнопки меню
    private HashDoubleList<View>     cityMarkersRowsList           = new HashDoubleList<>();
    private View                     cityMarkersView;
    private View                     cityMarkersViewCloseButton;
    /**
     * The on/off toggle inside cityMarkersView; its first child image shows which state is active.
     */
    private View                     cityMarkersShowButton;
    //city markers
    private boolean                  cityMarkersShow;
    //Для данных кнопки меню
    private int                      cityMarkersId                 = -1;

    /**
     * Routes of the current city keyed by route id; initializeRoutes rebuilds it and selectCity
     * clears it.
     */
    public  HashList<Route>          routesList                    = new HashList<>();
    //Для данных маршрутов
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList = new MapList<>();
    //Для данных групп точек зон остановок
    private HashList<Device>         routesDevicesOldList          = new HashList<>();
    /**
     * Vehicle markers keyed by device id; each update marks them and sweeps out the ones not seen
     * again in initializeRoutesDevices.
     */
    private HashList<Device>         routesDevicesList             = new HashList<>();

    /**
     * Stop group whose arrivals fill arrivalView, or null. While it is set, route add and remove
     * calls pass false for centring, so the camera is not moved away from the stop.
     */
    private RouteZonesGroup          routeZonesGroupArrival;

    /**
     * Keys: panel item view id, then route id; initializeCityMapMenu replaces the whole map each
     * time it runs.
     */
    private HashDoubleList<View>     cityRoutesViewItemsList       = new HashDoubleList<>();
    /**
     * Six route panels, one per route code; onClick and onMapClick keep at most one of them open
     * at a time.
     */
    private View                     cityRoutes0View;
    private View                     cityRoutes1View;
    private View                     cityRoutes2View;
    private View                     cityRoutes3View;
    private View                     cityRoutes4View;
    private View                     cityRoutes5View;
    private View                     cityRoutes0ViewCloseButton;
    private View                     cityRoutes1ViewCloseButton;
    private View                     cityRoutes2ViewCloseButton;
    private View                     cityRoutes3ViewCloseButton;
    private View                     cityRoutes4ViewCloseButton;
    private View                     cityRoutes5ViewCloseButton;

    /**
     * Keys: strip item view id, then route id, for the strip of selected routes held in
     * cityMapMenu1.
     */
    private HashDoubleList<View>     cityMapMenu1ViewItemsList     = new HashDoubleList<>();
    /**
     * Bitmap copy of a strip item that onTouch moves during a drag; null when no drag is running.
     */
    private ImageView                viewForDragMapMenu1;
    /**
     * Finger position at ACTION_DOWN, relative to the pressed item; ACTION_MOVE measures the drag
     * from it.
     */
    private float[]                  dragStartXY;

    //[viewIds, routeIds]
    private HashDoubleList<View>     cityRouteZonesViewItemsList   = new HashDoubleList<>();
    /**
     * Panel that lists the zones (stops) of one route, filled by initializeCityRouteZones.
     */
    private View                     cityRouteZonesView;
    private View                     cityRouteZonesViewCloseButton;
    /**
     * Route whose zones are listed, 0 until one is chosen. initializeCityRouteZones rebuilds only
     * for another id, and onClick toggles the panel when the same strip item is tapped again.
     */
    private int                      cityRouteZonesRouteId;

    private View                     cityLocationBtn;
    private View                     cityLocationLoaderView;

    private View                     arrivalView;
    private View                     arrivalViewCloseButton;

    /**
     * Camera zoom at or above which route polylines are shown; onCameraChange reacts only when the
     * zoom crosses it.
     */
    private int                      zoomLevelForRoutes;
    /**
     * Zoom threshold for stop markers; it is also the zoom used whenever the camera flies to a
     * stop, a city marker or the user's location.
     */
    private int                      zoomLevelForRouteZonesGroups;
    /**
     * Zoom threshold for vehicle and city markers. It is a float because centerMapByRoutesSelected
     * sets it to one step below the zoom that fits the selected routes.
     */
    private float                    zoomLevelForRouteDevices;
    /**
     * Upper limit on routeIdsListSelected0; onClick drops the oldest selections beyond it.
     */
    private int                      routesSelectedMax;
    /**
     * Lower and upper bounds on rows in an arrival table: the height limit applies only from the
     * minimum on, and adding stops once the table holds more children than the maximum.
     */
    private int                      arrivalBodyItemsMin;
    private int                      arrivalBodyItemsMax;
    /**
     * Stored screen mode. Only mode 0 sets up the route panels in initializeGUIElements and builds
     * route data in dispatchMessage.
     */
    private int                      mode;

    //[viewIds, routeZoneIds]
    //Для данных кнопки городских слоев
    //city routes
    private List<Integer>            routeIdsListSelected0         = new ArrayList<>();
    /**
     * Selected route ids in the order they were chosen, parsed with Utilities.stringToIntegerList.
     * List 0 holds every selected route, list 1 the highlighted ones, which get the higher z-index
     * and come first in the arrival tables.
     */
    private List<Integer>            routeIdsListSelected1         = new ArrayList<>();

    /**
     * Screen density, used as the target density of every bitmap drawable built from downloaded
     * icons.
     */
    private int                      densityDpi;

    /**
     * Number of full rounds in which both arrival hints were dismissed; onResume replays the hints
     * only while it is below 3 and sets it to 0 after a week away.
     */
    private int                      msgCounter;
    /**
     * Each DoShow flag is the inverse of a stored "already seen" preference and is cleared when
     * its hint is dismissed.
     */
    private boolean                  msgViewForSelectCityDoShow;
    private View                     msgViewForSelectCity;
    private boolean                  msgViewForCityMapMenu0DoShow;
    private View                     msgViewForCityMapMenu0;
    private boolean                  msgViewForCityMapMenu10DoShow;
    private View                     msgViewForCityMapMenu10;
    private boolean                  msgViewForCityMapMenu11DoShow;
    private View                     msgViewForCityMapMenu11;
    private boolean                  msgViewForArrival0DoShow;
    private View                     msgViewForArrival00;
    private View                     msgViewForArrival01;
    private boolean                  msgViewForArrival1DoShow;
    private View                     msgViewForArrival1;
    /**
     * Connection banner. Codes -4 and -1 show it, data codes hide it, and code 101 rewrites its
     * text from the time since the last data.
     */
    private View                     msgConnectErrorView;

    //Карта
    private HTTPHelper               httpHelper;
    /**
     * Preferences private to this activity, holding selection, panel states, camera, last
     * location, hint state and the chosen stop.
     */
    private SharedPreferences        preferences;
    /**
     * Calls resetTimeForRefreshCitiesList when the locale changes; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver        actionsReceiver;
    /**
     * Route search tab. It is offered map and marker clicks first, and onMapClick and
     * onMarkerClick stop when it takes one.
     */
    private RouteSearchEx            routeSearch;
    /**
     * True while the route search tab is active; saved in onSaveInstanceState and restored in
     * onRestoreInstanceState.
     */
    private boolean                  onSearchTab                   = false;
    /**
     * Set by onConfigurationChanged, read and reset to false in onPause.
     */
    Boolean configurationChanged = false;
    /**
     * Set to true after the AdView is asked to load an ad in ad mode 2.
     */
    Boolean adExist = false;
    /**
     * True while an ad screen or a banner link is open; onPause does not end the app while it is
     * set, and onActivityResult clears it.
     */
    Boolean adIndicator = false;


    /**
     * Restores saved state, builds the helper and its message handler, inflates the layout,
     * registers the locale receiver and starts the ad request for a restored city. The order
     * matters: the helper must exist before setContentView and initializeGUIElements, and both
     * before RouteSearchEx.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts crash reporting; the chosen city id is then attached to reports with
        // Crashlytics.setString.
        Fabric.with(this, new Crashlytics());

        // Screen density read once here; every downloaded bitmap is scaled to it.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;

        // Marker templates are inflated without a parent and never attached; they are only
        // measured and drawn into bitmaps.
        deviceMarkerView         = getLayoutInflater().inflate(R.layout.device_marker, null);
        locationMarkerView       = getLayoutInflater().inflate(R.layout.location_marker, null);

        locationManager          = (LocationManager) getSystemService(LOCATION_SERVICE);
        // getPreferences gives a file private to this activity, so all the keys below live only
        // here.
        preferences              = getPreferences(MODE_PRIVATE);

        mode                     = preferences.getInt(getString(R.string.pref_key_mode), 0);

        // A failed read leaves cityJson null, which the next block treats as no saved city.
        String cityJson = null;
        try {
            cityJson = preferences.getString(getString(R.string.pref_key_city_selected), null);
        } catch (Exception ex) {
        }
        // Restore the saved city and its cached icons
        try {
            // selectCity stores the city as Gson JSON, or as an empty string when no city is
            // chosen; both the null and the empty cases restore no city.
            city = cityJson == null || cityJson.isEmpty() ? null : new Gson().fromJson(cityJson, JSONCity.class);

            if (city != null) {
                Crashlytics.setString("city_id", city.id);

                // The city icon is cached as a file named after the city id. It is decoded as an
                // xhdpi bitmap (320 dpi) and drawn at densityDpi: a 96 px icon on a 480 dpi screen
                // appears at 96*480/320 = 144 px.
                File cityIconFile = new File(getFilesDir(), city.id + "_xdpi.png");
                if (cityIconFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(cityIconFile)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                        city.drawable = new BitmapDrawable(null, bitmap);
                        ((BitmapDrawable) city.drawable).setTargetDensity(densityDpi);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getMessage(), ex);
                    }
                }

                // Each marker group icon is cached under its index and treated as mdpi (160 dpi),
                // so a 24 px icon on a 480 dpi screen is drawn at 72 px. Groups without a file
                // keep a null drawable and get no menu button.
                if (city.markers != null && !city.markers.isEmpty()) {
                    for (int i = 0; i < city.markers.size(); i++) {
                        JSONMarkers marker = city.markers.get(i);
                        File        f      = new File(getFilesDir(), city.id + "_marker_" + i + ".png");
                        if (f.exists()) {
                            try (FileInputStream fis = new FileInputStream(f)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                                marker.drawable = new BitmapDrawable(null, bitmap);
                                ((BitmapDrawable) marker.drawable).setTargetDensity(densityDpi);
                            } catch (Exception ex) {
                                Log.e(LOG_TAG, ex.getMessage(), ex);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Marker visibility is stored per city id and defaults to shown; with no city it is simply
        // true.
        cityMarkersShow        = city == null ? true : preferences.getBoolean(getString(R.string.pref_key_city_markers_visible) + "_" + city.id, true);

        zoomLevelForRoutes           = getResources().getInteger(R.integer.map_zoom_level_for_routes);
        zoomLevelForRouteZonesGroups = getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups);
        // Unlike the other thresholds this one comes from preferences, written by
        // centerMapByRoutesSelected. It is 0 until then, so vehicle and city markers show at every
        // zoom.
        zoomLevelForRouteDevices     = preferences.getFloat(getString(R.string.pref_key_map_zoom_level_for_devices), 0);
        routesSelectedMax            = getResources().getInteger(R.integer.routes_selected_max);
        arrivalBodyItemsMin          = getResources().getInteger(R.integer.arrival_body_items_min);
        arrivalBodyItemsMax          = getResources().getInteger(R.integer.arrival_body_items_max);

        // These strings are written by Utilities.toString in onClick and onTouch; an empty string
        // is the default when nothing was saved.
        routeIdsListSelected0   = Utilities.stringToIntegerList(preferences.getString(getString(R.string.pref_key_route_ids_selected0), ""));
        routeIdsListSelected1   = Utilities.stringToIntegerList(preferences.getString(getString(R.string.pref_key_route_ids_selected1), ""));

        msgCounter                    = preferences.getInt(getString(R.string.pref_key_msg_counter), 0);
        // The preferences record that a hint was already seen, so the flags are inverted and a
        // fresh install shows every hint.
        msgViewForSelectCityDoShow    = !preferences.getBoolean(getString(R.string.pref_key_msg_for_select_city_visible), false);
        msgViewForCityMapMenu0DoShow  = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), false);
        msgViewForCityMapMenu10DoShow = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), false);
        msgViewForCityMapMenu11DoShow = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), false);
        msgViewForArrival0DoShow      = !preferences.getBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), false);
        msgViewForArrival1DoShow      = !preferences.getBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), false);

        // Created on the main thread in onCreate, so the map and view work below runs on the UI
        // thread.
        handlerForHttpHelper = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                // httpHelper is set to null in onDestroy; any message that arrives later, delayed
                // retries included, is dropped here.
                if (httpHelper == null) {
                    return;
                }
                // Messages up to 100 need the map; retry them until it is ready
                if (map == null && msg.what <= 100) {
                    // The delayed retry carries msg.what and msg.obj, such as the results of a
                    // search. Negative codes such as -4 and -1 are also at most 100, so they wait
                    // for the map as well.
                    handlerForHttpHelper.sendMessageDelayed(handlerForHttpHelper.obtainMessage(msg.what, msg.obj), 500);
                    return;
                }

                // Code -4 only shows the banner and is checked before the city list and data
                // codes.
                if (msg.what == -4) {
                    msgConnectErrorView.setVisibility(View.VISIBLE);
                    return;
                }

                // Code 7 passes search results in msg.obj to the search tab; no later check or
                // case matches 7, so nothing else happens for it.
                if (msg.what == 7) {
                    routeSearch.updateResults(msg.obj);
                }

                // Code 4 brings the city list. With no saved city a fixed default id is chosen (or
                // index 0 if it is missing) and the camera flies there; a saved city that is still
                // listed only has its markers refreshed from the new copy; a saved city that is
                // gone is cleared.
                if (msg.what == 4) {
                    msgConnectErrorView.setVisibility(View.GONE);

                    citiesList    = httpHelper.getCitiesList();
                    selectCityDialog    = null;

                    if (!citiesList.isEmpty()) {
                        if (city == null) {
                            // The search object is built from an id alone, so it matches only if
                            // JSONCity equality compares ids.
                            int index = citiesList.indexOf(new JSONCity("zhytomyr"));
                            selectCity(index >= 0 ? index : 0);
                            mapCameraMoveToCity(true);
                        } else {
                            int index = citiesList.indexOf(new JSONCity(city.id));
                            if (index >= 0) {
                                // The old markers are removed while city still points to the old
                                // object, because its JSONMarker entries hold the map markers.
                                removeCityMarkersFromMap(city);
                                city = citiesList.get(index);
                                initializeCityMarkersMenu();
                                // Rebuilds the open marker list from the new data and keeps the
                                // chosen group index.
                                initializeCityMarkers(cityMarkersId);
                                initializeCityMarkersOnMap();
                            } else {
                                selectCity(-1);
                            }
                        }
                    }
                    return;
                }
                // Drops data codes that carry a JSONCity other than the current one, such as
                // replies for a city the user has already left.
                if (msg.obj != null && msg.obj instanceof JSONCity && city != null && !msg.obj.equals(city)) {
                    return;
                }

                switch (msg.what) {
                    case 101: {
                        // Seconds since the helper last received data. From 61 to 359 s the
                        // waiting text shows whole minutes (150 s shows 2); from 360 s on the
                        // connection error text replaces it; up to 60 s nothing changes.
                        int refreshTime = (int) ((System.currentTimeMillis() - httpHelper.getTimeForLastRecivedData()) / 1000);
                        if (refreshTime > 60) {
                            TextView msgConnectErrorTextView = (TextView) ((ViewGroup) msgConnectErrorView).getChildAt(0);
                            if (refreshTime < 60 * 6) {
                                msgConnectErrorTextView.setText(getString(R.string.msg_wait_recive_data, refreshTime / 60));
                            } else {
                                msgConnectErrorTextView.setText(getString(R.string.msg_connect_exception));
                            }
                            msgConnectErrorView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Code 1: routes are loaded. Zone groups are built from routesList, so routes
                    // must be initialised first.
                    case 1:
                        msgConnectErrorView.setVisibility(View.GONE);
                        if (mode == 0) {
                            initializeRoutes();
                            initializeRoutesZonesGroups();
                        }
                        break;
                    // Code 2: vehicle positions have changed.
                    case 2:
                        msgConnectErrorView.setVisibility(View.GONE);
                        if (mode == 0) {
                            initializeRoutesDevices();
                        }
                        break;
                    // Code 3: arrival times have changed.
                    case 3:
                        msgConnectErrorView.setVisibility(View.GONE);
                        if (mode == 0) {
                            initializeRoutesArrival();
                        }
                        break;
                    case -1:
                        msgConnectErrorView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        handlerForRunnable = new Handler();
        // The helper subclass supplies the UI locale and wraps downloaded bitmaps at the screen
        // density; a null bitmap gives a null drawable. Its results reach this activity only as
        // messages to handlerForHttpHelper.
        httpHelper = new HTTPHelper(getFilesDir(), handlerForHttpHelper) {
            @Override
            protected String getLocale() {
                return Utilities.getLocale(MainActivity.this.getResources().getConfiguration());
            }

            @Override
            protected BitmapDrawable getBitmapDrawable(Bitmap bitmap) {
                if (bitmap == null) {
                    return null;
                } else {
                    BitmapDrawable result = new BitmapDrawable(null, bitmap);
                    result.setTargetDensity(densityDpi);
                    return result;
                }
            }
        };
        // The restored selection and city are handed to the helper before any view exists; the
        // handler holds back codes up to 100 until the map is ready.
        httpHelper.setRouteIdsList(routeIdsListSelected0, false);
        httpHelper.setCity(city);
        // The layout must be set before initializeGUIElements, which finds every view by id.
        setContentView(R.layout.city);
        adView = findViewById(R.id.adView);
        customAdView = findViewById(R.id.customAdView);
        // The application context keeps the queue from holding on to this activity; onDestroy
        // stops the queue.
        adsRequestQueue = Volley.newRequestQueue(getApplicationContext());
        initializeGUIElements();

        // Receives locale changes for as long as this activity lives and makes the helper reset
        // its city-list refresh time.
        actionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                    if (httpHelper != null) {
                        httpHelper.resetTimeForRefreshCitiesList();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(actionsReceiver, intentFilter);

        // RouteSearchEx shares the same helper, so it must be built after it.
        routeSearch = new RouteSearchEx(this, httpHelper);
        RateApp rate = new RateApp(this);
        rate.showRateDialog();

        // Ads for a restored city start here; selectCity requests them after each later city
        // change.
        if (city != null) {
            getAds(city.getId());
        }

    }

    /**
     * Builds the "location off" dialog once and caches it. Both buttons dismiss it, and the
     * positive one also opens the system location settings; onResume uses the cached dialog to
     * notice a return from there.
     */
    public AlertDialog getLocationSettingDialog() {
        if (locationSettingDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_location_setting);
            builder.setMessage(R.string.msg_location_off);
            builder.setPositiveButton(R.string.name_setting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (locationSettingDialog != null) locationSettingDialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.name_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (locationSettingDialog != null) locationSettingDialog.dismiss();
                }
            });
            locationSettingDialog = builder.create();
        }
        return locationSettingDialog;
    }

    /**
     * Builds the city picker from citiesList once and then reuses it. Each row gets a generated id
     * mapped to its list index, and onClick recognises the rows by their "selectCityRow" tag.
     */
    private AlertDialog getSelectCityDialog() {
        if (selectCityDialog == null) {
            // The row map is cleared only when the dialog is rebuilt, so row ids stay valid while
            // the cached dialog is reused.
            selectCitiesViewRowsList.clear();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_select_city);
            View listView = getLayoutInflater().inflate(R.layout.select_city, null);
            if (!citiesList.isEmpty()) {
                // The table is reached through the fixed layout path RelativeLayout, then
                // ScrollView, then TableLayout; a change to select_city would break these casts.
                TableLayout table = (TableLayout) ((ScrollView) ((RelativeLayout) listView).getChildAt(0)).getChildAt(0);
                for (int i = 0; i < citiesList.size(); i++) {
                    JSONCity city = citiesList.get(i);
                    View view = getLayoutInflater().inflate(R.layout.select_city_row, null);
                    view.setId(generateViewId());
                    selectCitiesViewRowsList.put(view.getId(), i, view);
                    ViewGroup viewGroup = (ViewGroup) view;
                    ((ImageView) viewGroup.getChildAt(0)).setImageDrawable(city.drawable != null ? city.drawable : new BitmapDrawable(null, (Bitmap) null));
                    ((TextView) viewGroup.getChildAt(1)).setText(city.name0);
                    ((TextView) viewGroup.getChildAt(2)).setText(city.region);
                    table.addView(view);
                    view.setOnClickListener(this);
                }
            }
            builder.setView(listView);
            selectCityDialog = builder.create();
        }
        return selectCityDialog;
    }

    /**
     * Stores one boolean per panel for whether it is open; initializeCityMapMenu reads them to
     * reopen the panel after a reload, and selectCity removes them.
     */
    private void applyPreferencesCityRoutesViews() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_0), cityRoutes0View.getVisibility() == View.VISIBLE);
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_1), cityRoutes1View.getVisibility() == View.VISIBLE);
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_2), cityRoutes2View.getVisibility() == View.VISIBLE);
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_3), cityRoutes3View.getVisibility() == View.VISIBLE);
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_4), cityRoutes4View.getVisibility() == View.VISIBLE);
        editor.putBoolean(getString(R.string.pref_key_map_menu_city_5), cityRoutes5View.getVisibility() == View.VISIBLE);
        editor.apply();
    }

    private void hideCityMarkersView() {
        if (cityMarkersView.getVisibility() == View.VISIBLE) {
            cityMarkersView.setVisibility(View.GONE);
        }
    }

    /**
     * Closing the zone list also hides both arrival-0 hint views, then offers the strip hint,
     * which showMsgViewForCityMapMenu11 refuses while any arrival hint is on screen.
     */
    private void hideCityRouteZonesView() {
        if (cityRouteZonesView.getVisibility() == View.VISIBLE) {
            cityRouteZonesView.setVisibility(View.GONE);
            if (msgViewForArrival00.getVisibility() == View.VISIBLE) msgViewForArrival00.setVisibility(View.GONE);
            if (msgViewForArrival01.getVisibility() == View.VISIBLE) msgViewForArrival01.setVisibility(View.GONE);
            showMsgViewForCityMapMenu11();
        }
    }

    /**
     * Looks up every view and wires it to this activity as click listener, then adds the map
     * fragment last; onMapReady follows later. Panel, menu and location views are set up only in
     * mode 0.
     */
    private void initializeGUIElements() {
        Log.d(LOG_TAG, "initializeGUIElements");

        // The assignment inside the condition lets a layout without this view skip it.
        if ((topMenuCity = findViewById(R.id.topMenuCity)) != null) {
            topMenuCity.setOnClickListener(this);
            // Child 1 of each top menu item is its label, which gets the selected background for
            // the active mode.
            TextView cityTitle = (TextView) ((ViewGroup) topMenuCity).getChildAt(1);
            cityTitle.setText(cityTitle.getText().toString().toUpperCase());
            if (mode == 0) {
                cityTitle.setBackgroundResource(R.drawable.top_menu_item_text_selected);
            }
        }

        if ((topMenuRoute = findViewById(R.id.topMenuRoute)) != null) {
            topMenuRoute.setOnClickListener(this);
            TextView routeTitle = (TextView) ((ViewGroup) topMenuRoute).getChildAt(1);
            routeTitle.setText(routeTitle.getText().toString().toUpperCase());
            if (mode == 1) {
                routeTitle.setBackgroundResource(R.drawable.top_menu_item_text_selected);
            }
        }

        if ((topMenuSelectCity = findViewById(R.id.topMenuSelectCity)) != null) {
            if (city != null && city.drawable != null) {
                ((ImageView) topMenuSelectCity).setImageDrawable(city.drawable);
            }
        }
        topMenuSelectCity.setOnClickListener(this);

        // The route panels, map menu and location controls are wired only in mode 0, matching
        // dispatchMessage, which builds route data only in mode 0.
        if (mode == 0) {
            cityLoaderView = findViewById(R.id.cityLoaderView);
            ((LoaderView) cityLoaderView).animate(handlerForRunnable);
            cityMapMenu0 = findViewById(R.id.cityMapMenu0);
            cityMapMenu0.setVisibility(View.VISIBLE);
            cityMapMenu00 = findViewById(R.id.cityMapMenu00);
            cityMapMenu00.setOnClickListener(this);
            cityMapMenu01 = findViewById(R.id.cityMapMenu01);
            cityMapMenu01.setOnClickListener(this);
            cityMapMenu02 = findViewById(R.id.cityMapMenu02);
            cityMapMenu02.setOnClickListener(this);
            cityMapMenu03 = findViewById(R.id.cityMapMenu03);
            cityMapMenu03.setOnClickListener(this);
            cityMapMenu04 = findViewById(R.id.cityMapMenu04);
            cityMapMenu04.setOnClickListener(this);
            cityMapMenu05 = findViewById(R.id.cityMapMenu05);
            cityMapMenu05.setOnClickListener(this);
            cityMapMenuLabel = findViewById(R.id.cityMapMenuLabel);
            cityMapMenuLabel.setOnClickListener(this);
            TextView cityMapMenuLabelView = (TextView) ((ViewGroup) cityMapMenuLabel).getChildAt(0);
            cityMapMenuLabelView.setText(cityMapMenuLabelView.getText().toString().toUpperCase());
            TextView cityMapMenuLabelCityNameView = (TextView) ((ViewGroup) cityMapMenuLabel).getChildAt(1);
            if (city != null) {
                cityMapMenuLabelCityNameView.setText(city.name1.toUpperCase());
            }
            // Each panel has its title as child 1 and the wrapper of the item grid as child 2;
            // initializeCityMapMenu and selectCity depend on this layout.
            cityRoutes0View = findViewById(R.id.cityRoutes0);
            TextView cityRoutes0ViewLabel = (TextView) ((ViewGroup) cityRoutes0View).getChildAt(1);
            cityRoutes0ViewLabel.setText(cityRoutes0ViewLabel.getText().toString().toUpperCase());
            cityRoutes0ViewCloseButton = findViewById(R.id.cityRoutes0CloseButton);
            cityRoutes0ViewCloseButton.setOnClickListener(this);
            cityRoutes1View = findViewById(R.id.cityRoutes1);
            TextView cityRoutes1ViewLabel = (TextView) ((ViewGroup) cityRoutes1View).getChildAt(1);
            cityRoutes1ViewLabel.setText(cityRoutes1ViewLabel.getText().toString().toUpperCase());
            cityRoutes1ViewCloseButton = findViewById(R.id.cityRoutes1CloseButton);
            cityRoutes1ViewCloseButton.setOnClickListener(this);
            cityRoutes2View = findViewById(R.id.cityRoutes2);
            TextView cityRoutes2ViewLabel = (TextView) ((ViewGroup) cityRoutes2View).getChildAt(1);
            cityRoutes2ViewLabel.setText(cityRoutes2ViewLabel.getText().toString().toUpperCase());
            cityRoutes2ViewCloseButton = findViewById(R.id.cityRoutes2CloseButton);
            cityRoutes2ViewCloseButton.setOnClickListener(this);
            cityRoutes3View = findViewById(R.id.cityRoutes3);
            TextView cityRoutes3ViewLabel = (TextView) ((ViewGroup) cityRoutes3View).getChildAt(1);
            cityRoutes3ViewLabel.setText(cityRoutes3ViewLabel.getText().toString().toUpperCase());
            cityRoutes3ViewCloseButton = findViewById(R.id.cityRoutes3CloseButton);
            cityRoutes3ViewCloseButton.setOnClickListener(this);
            cityRoutes4View = findViewById(R.id.cityRoutes4);
            TextView cityRoutes4ViewLabel = (TextView) ((ViewGroup) cityRoutes4View).getChildAt(1);
            cityRoutes4ViewLabel.setText(cityRoutes4ViewLabel.getText().toString().toUpperCase());
            cityRoutes4ViewCloseButton = findViewById(R.id.cityRoutes4CloseButton);
            cityRoutes4ViewCloseButton.setOnClickListener(this);
            cityRoutes5View = findViewById(R.id.cityRoutes5);
            TextView cityRoutes5ViewLabel = (TextView) ((ViewGroup) cityRoutes5View).getChildAt(1);
            cityRoutes5ViewLabel.setText(cityRoutes5ViewLabel.getText().toString().toUpperCase());
            cityRoutes5ViewCloseButton = findViewById(R.id.cityRoutes5CloseButton);
            cityRoutes5ViewCloseButton.setOnClickListener(this);
            cityMapMenu1 = findViewById(R.id.cityMapMenu1);
            cityLocationBtn = findViewById(R.id.cityLocationBtn);
            cityLocationBtn.setOnClickListener(this);
            cityLocationLoaderView = findViewById(R.id.cityLocationLoaderView);
            cityRouteZonesView = findViewById(R.id.cityRouteZones);
            cityRouteZonesViewCloseButton = findViewById(R.id.cityRouteZonesCloseButton);
            cityRouteZonesViewCloseButton.setOnClickListener(this);
        }

        cityMarkersView = findViewById(R.id.cityMarkers);
        cityMarkersViewCloseButton = findViewById(R.id.cityMarkersCloseButton);
        cityMarkersViewCloseButton.setOnClickListener(this);
        // The toggle is found by position: child 0 of the panel, its child 1, then that child's
        // first child. The toggle's own child 0 is the icon that changes with the state.
        cityMarkersShowButton = ((ViewGroup) ((ViewGroup) cityMarkersView).getChildAt(0))
                                    .getChildAt(1);
        cityMarkersShowButton = ((ViewGroup) cityMarkersShowButton).getChildAt(0);
        cityMarkersShowButton.setOnClickListener(this);
        ((ImageView) ((ViewGroup) cityMarkersShowButton).getChildAt(0))
                .setImageResource(cityMarkersShow ? R.drawable.img_040 : R.drawable.img_039);
        // Both run before the map exists. initializeCityMarkersOnMap returns early without a map,
        // and onMapReady calls it again.
        initializeCityMarkersMenu();
        initializeCityMarkersOnMap();

        arrivalView = findViewById(R.id.arrivalView);
        arrivalView.setOnClickListener(this);
        arrivalViewCloseButton = findViewById(R.id.arrivalViewCloseButton);
        arrivalViewCloseButton.setOnClickListener(this);

        msgViewForSelectCity = findViewById(R.id.msgViewForSelectCity);
        // The select-city hint is shown before the other hint views are looked up; its show method
        // touches only its own view.
        showMsgViewForSelectCity();
        msgViewForCityMapMenu0 = findViewById(R.id.msgViewForCityMapMenu0);
        msgViewForCityMapMenu10 = findViewById(R.id.msgViewForCityMapMenu10);
        msgViewForCityMapMenu11 = findViewById(R.id.msgViewForCityMapMenu11);
        msgViewForArrival00 = findViewById(R.id.msgViewForArrival00);
        msgViewForArrival01 = findViewById(R.id.msgViewForArrival01);
        msgViewForArrival1 = findViewById(R.id.msgViewForArrival1);
        msgConnectErrorView = findViewById(R.id.msgConnectError);

        // Zoom controls, compass and rotation are enabled here; onMapReady then moves the controls
        // away from the edges.
        mapFragment = MapFragment.newInstance(new GoogleMapOptions().zoomControlsEnabled(true).compassEnabled(true).rotateGesturesEnabled(true));
        mapFragment.getMapAsync(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.mapFrame, mapFragment);
        transaction.commit();
    }

    /**
     * Restarts the helper, decides whether the hints are replayed, stores this run's time, and
     * restarts location after a visit to the settings screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        httpHelper.onResume();
        SharedPreferences.Editor editor = preferences.edit();
        runLastTime = preferences.getLong(getString(R.string.pref_key_run_last_time), 0L);
        // After more than 7 days (604,800,000 ms) since the last run, the hint round counter
        // starts again from 0.
        if (System.currentTimeMillis() - runLastTime > 1000L * 60 * 60 * 24 * 7) {
            msgCounter = 0;
        }
        // After more than a day away, the hints replay while fewer than 3 rounds were dismissed.
        // With msgCounter 0 they always replay; with msgCounter 1 and the arrival-1 hint still
        // pending they do not.
        if (System.currentTimeMillis() - runLastTime > 1000L * 60 * 60 * 24) {
            if (msgCounter < 3 && !(msgCounter != 0 && msgViewForArrival1DoShow)) {
                msgViewForCityMapMenu0DoShow = true;
                msgViewForCityMapMenu10DoShow = true;
                msgViewForCityMapMenu11DoShow = true;
                msgViewForArrival0DoShow = true;
                msgViewForArrival1DoShow = true;
                // Each show method checks the flags of earlier hints, so after re-arming only the
                // first one that qualifies actually appears.
                showMsgViewForCityMapMenu0();
                showMsgViewForCityMapMenu10();
                showMsgViewForCityMapMenu11();
                showMsgViewForArrival0();
                // Clearing the "seen" keys keeps the re-armed hints active after the next cold
                // start too.
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), false);
            }
        }
        // The run time is written on every resume, so the day and week gaps count from the latest
        // visit.
        editor.putLong(getString(R.string.pref_key_run_last_time), System.currentTimeMillis());
        editor.apply();
        // Drops any pending location request before location is possibly restarted below.
        locationManager.removeUpdates(this);
        // A built dialog means the user may be back from the settings screen. The cache is
        // cleared, and location starts only if a provider is now enabled.
        if (locationSettingDialog != null) {
            locationSettingDialog = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                startLocation();
            }
        }
        Log.i("7777",String.valueOf(configurationChanged));
        checkQRCode();

    }

    /**
     * When the launching intent has data, acts like a tap on the location button, then after 5 s
     * picks the nearest stop if the city list has loaded, otherwise only logs.
     */
    void checkQRCode() {
        if (getIntent().getData() != null) {
            onClick(cityLocationBtn);
            Handler handler = new Handler(Looper.getMainLooper());
            // getNearestStop then polls every second until zone groups exist and uses whatever
            // location is stored at that moment.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!citiesList.isEmpty())
                      getNearestStop();
                    else Log.i("REQUEST","empty");
                }
            }, 5000);


        }
    }

    @Override
    protected void onPause() {
        // The helper is paused before super.onPause and restarted in onResume.
        httpHelper.onPause();
        super.onPause();
        Log.i("7777","onPause");

        // configurationChanged is true only after onConfigurationChanged, so a rotation or
        // similar change never ends the app here.
        if (configurationChanged.equals(false)) {
            // Outside a configuration change the app is ended on pause unless adIndicator is set
            Log.i("adIndicator: ",String.valueOf(adIndicator));
            if (adIndicator.equals(false)) {
                finishAffinity();
                System.exit(0);
            }
        }
        // Reset after every pause, so one configuration change protects only the pause that
        // follows it.
        configurationChanged = false;

    }

    @Override
    protected void onDestroy() {
        Log.i("7777","onDestroy");
        // The helper is stopped and dropped and the receiver unregistered, so a second call to
        // onDestroy does nothing. The ad timers and requests end with the activity; a new one
        // asks for its ads again in onCreate.
        if (httpHelper != null) {
            httpHelper.stop();
            httpHelper = null;
            unregisterReceiver(actionsReceiver);
        }
        // Timers run on their own threads; cancelling them stops the banner swaps and a pending
        // full-screen ad.
        for (Timer timer : new Timer[] {adTimer, bannerAdTimer}) {
            if (timer != null) {
                timer.cancel();
            }
        }
        adsRequestQueue.stop();
        super.onDestroy();
    }

    /**
     * Android calls this only for configuration changes the activity handles itself; the flag
     * keeps the next onPause from ending the app.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("7777","config changed");
        super.onConfigurationChanged(newConfig);
        configurationChanged = true;
    }



    /**
     * Stores the reading, switches to the nearest city within 15 km, flies the camera there,
     * redraws the marker and the accuracy circle, then stops updates. A network reading is
     * followed by one GPS request when GPS is on.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double accuracy = location.getAccuracy();
            // Stored as strings; onMapReady and getNearestStop parse them back, and the time is
            // printed on the marker bitmap.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.pref_key_location_lat), String.valueOf(location.getLatitude()));
            editor.putString(getString(R.string.pref_key_location_lng), String.valueOf(location.getLongitude()));
            editor.putString(getString(R.string.pref_key_location_acc), String.valueOf(accuracy));
            editor.putString(getString(R.string.pref_key_location_time), DATETIME_FORMAT.format(new Date(location.getTime())));
            editor.apply();

            LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            JSONCity nearestCity = null;
            // minDistance 0 means no candidate yet. With cities at 3 km and 12 km the 3 km one
            // wins; a city 20 km away is never a candidate.
            float minDistance = 0.0f;
            if (!citiesList.isEmpty()) {
                for (JSONCity city : citiesList) {
                    float[] distance = new float[1];
                    Location.distanceBetween(locationLatLng.latitude, locationLatLng.longitude,
                            city.latLng.lat, city.latLng.lng, distance);
                    if (distance[0] > 15000.0f) continue;
                    if (minDistance > 0.0f && distance[0] >= minDistance) continue;
                    minDistance = distance[0];
                    nearestCity = city;
                }
                if (nearestCity != null) {
                    // The switch also happens when no city is chosen yet.
                    if (this.city == null || !this.city.equals(nearestCity)) {
                        selectCity(citiesList.indexOf(nearestCity));
                    }
                }
            }
            // Flies to the stop zoom, so stop markers around the position can appear.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, zoomLevelForRouteZonesGroups));
            // A later fix, such as GPS after network, replaces the earlier position and circle.
            if (locationMarker != null) {
                locationMarker.remove();
            }
            if (locationCircle != null) {
                locationCircle.remove();
                locationCircle = null;
            }
            // A reading without accuracy gets no circle; the radius is in metres.
            if (accuracy > 0.0d) {
                locationCircle = map.addCircle(new CircleOptions()
                        .center(locationLatLng)
                        .fillColor(0x1E7F67AD)
                        .strokeWidth(0.0f)
                        .radius(accuracy)
                        .visible(true));
            }
            // Anchored at the bottom centre so the pin's tip marks the position; the icon is
            // redrawn each time with the stored time.
            locationMarker = map.addMarker(new MarkerOptions().position(locationLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(getBitmapForLocationMarker()))
                    .anchor(0.5f, 1.0f)
                    .visible(true));
            // Updates stop after the first reading from any provider.
            locationManager.removeUpdates(this);
            // A network reading is refined once: GPS is requested again, and its reading replaces
            // this one and then stops updates too.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            }
        }

        // Runs for a null location as well, so the loader is always replaced by the button again.
        cityLocationLoaderView.setVisibility(View.GONE);
        cityLocationBtn.setVisibility(View.VISIBLE);
    }

    /**
     * First hint in the chain: it depends on nothing but its own flag.
     */
    private void showMsgViewForSelectCity() {
        if (msgViewForSelectCityDoShow) {
            msgViewForSelectCity.setVisibility(View.VISIBLE);
        } 
    }

    /**
     * Dismissal stores the hint as seen and offers the map menu hint, the next one in order.
     */
    private void hideMsgViewForSelectCity() {
        if (msgViewForSelectCity.getVisibility() == View.VISIBLE) {
            msgViewForSelectCityDoShow = false;
            msgViewForSelectCity.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_select_city_visible), true);
            editor.apply();

            showMsgViewForCityMapMenu0();         
        }
    }

    /**
     * Shows only when the select-city hint is done and all six route panels are closed.
     */
    private void showMsgViewForCityMapMenu0() {
        if (msgViewForSelectCityDoShow) return;
        if (!msgViewForCityMapMenu0DoShow) return;
        if (cityRoutes0View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes1View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes2View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes3View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes4View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes5View.getVisibility() == View.VISIBLE) return;

        msgViewForCityMapMenu0.setVisibility(View.VISIBLE);
    }

    /**
     * Dismissal does not offer the next hint; callers such as addItemToCityMapMenu1 do that.
     */
    private void hideMsgViewForCityMapMenu0() {
        if (msgViewForCityMapMenu0.getVisibility() == View.VISIBLE) {
            msgViewForCityMapMenu0DoShow = false;
            msgViewForCityMapMenu0.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), true);
            editor.apply();
        }
    }

    /**
     * Shows only when the first two hints are done, the zone list is closed and at least one route
     * panel is open; the nested checks return only when all six are closed.
     */
    private void showMsgViewForCityMapMenu10() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (!msgViewForCityMapMenu10DoShow) return;
        if (cityRouteZonesView.getVisibility() == View.VISIBLE) return;
        if (cityRoutes0View.getVisibility() != View.VISIBLE)
            if (cityRoutes1View.getVisibility() != View.VISIBLE)
                if (cityRoutes2View.getVisibility() != View.VISIBLE)
                    if (cityRoutes3View.getVisibility() != View.VISIBLE)
                        if (cityRoutes4View.getVisibility() != View.VISIBLE)
                            if (cityRoutes5View.getVisibility() != View.VISIBLE) return;

        msgViewForCityMapMenu10.setVisibility(View.VISIBLE);
    }

    private void hideMsgViewForCityMapMenu10() {
        if (msgViewForCityMapMenu10.getVisibility() == View.VISIBLE) {
            msgViewForCityMapMenu10DoShow = false;
            msgViewForCityMapMenu10.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), true);
            editor.apply();
        }
    }

    /**
     * Waits for the first three hints and for every arrival hint to be off screen.
     */
    private void showMsgViewForCityMapMenu11() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (msgViewForCityMapMenu10DoShow) return;
        if (msgViewForArrival00.getVisibility() == View.VISIBLE) return;
        if (msgViewForArrival01.getVisibility() == View.VISIBLE) return;
        if (msgViewForArrival1.getVisibility() == View.VISIBLE) return;
        if (!msgViewForCityMapMenu11DoShow) return;

        msgViewForCityMapMenu11.setVisibility(View.VISIBLE);
    }

    private void hideMsgViewForCityMapMenu11() {
        if (msgViewForCityMapMenu11.getVisibility() == View.VISIBLE) {
            msgViewForCityMapMenu11DoShow = false;
            msgViewForCityMapMenu11.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), true);
            editor.apply();
        }
    }

    /**
     * Shows only while the zone list is open; the orientation chooses one of two views.
     */
    private void showMsgViewForArrival0() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (msgViewForCityMapMenu10DoShow) return;
        if (msgViewForArrival1.getVisibility() == View.VISIBLE) return;
        if (!msgViewForArrival0DoShow) return;
        if (cityRouteZonesView.getVisibility() != View.VISIBLE) return;

        Point displaySize = Utilities.getDisplaySize(getWindowManager().getDefaultDisplay());

        // landscape and portrait use different hint views
        if (displaySize.x > displaySize.y) {
            msgViewForArrival01.setVisibility(View.VISIBLE);
        } else {
            msgViewForArrival00.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hiding the view of either orientation marks both as seen. If the arrival-1 hint is done too,
     * one full round is counted toward the limit of 3 that onResume checks.
     */
    private void hideMsgViewForArrival0() {
        if ((msgViewForArrival00.getVisibility() == View.VISIBLE)
            || (msgViewForArrival01.getVisibility() == View.VISIBLE)) {

            msgViewForArrival0DoShow = false;
            msgViewForArrival00.setVisibility(View.GONE);
            msgViewForArrival01.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), true);
            if ((!msgViewForArrival0DoShow) && (!msgViewForArrival1DoShow)) {
                ++msgCounter;
                editor.putInt(getString(R.string.pref_key_msg_counter), msgCounter);
            }
            editor.apply();
        }
    }

    /**
     * Needs the chain up to the menu hints done, neither the strip hint nor an arrival-0 hint on
     * screen, and at least one selected route.
     */
    private void showMsgViewForArrival1() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (msgViewForCityMapMenu10DoShow) return;
        if (msgViewForCityMapMenu11.getVisibility() == View.VISIBLE) return;
        if (msgViewForArrival00.getVisibility() == View.VISIBLE) return;
        if (msgViewForArrival01.getVisibility() == View.VISIBLE) return;

        // check whether at least one route exists
        if (routeIdsListSelected0.isEmpty()) return;

        if (!msgViewForArrival1DoShow) return;

        msgViewForArrival1.setVisibility(View.VISIBLE);
    }

    private void hideMsgViewForArrival1() {
        hideMsgViewForArrival1(false);
    }

    /**
     * With hideByForce the hint is marked seen even if it was never shown; onMarkerClick does this
     * when a stop is tapped. The round counter rises on every call in which both arrival flags are
     * already false.
     */
    private void hideMsgViewForArrival1(boolean hideByForce) {
        if (hideByForce || (msgViewForArrival1.getVisibility() == View.VISIBLE)) {
            msgViewForArrival1DoShow = false;
            msgViewForArrival1.setVisibility(View.GONE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), true);
            if ((!msgViewForArrival0DoShow) && (!msgViewForArrival1DoShow)) {
                ++msgCounter;
                editor.putInt(getString(R.string.pref_key_msg_counter), msgCounter);
            }
            editor.apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // read back in onRestoreInstanceState to reopen the active tab
        savedInstanceState.putBoolean("onSearchTab", onSearchTab);
    }

    /**
     * Replays a tab tap, so the orientation lock, the menu highlight and the controls match the
     * saved tab.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean("onSearchTab")) {
            onClick(topMenuRoute);
        } else {
            onClick(topMenuCity);
        }
    }

    /**
     * One click handler for the whole screen. Fixed views are compared by identity; generated rows
     * are recognised by their tag and mapped from view id to data key through the matching
     * HashDoubleList. The tab and marker-toggle checks do not end the chain.
     */
    @Override
    public void onClick(View v) {
        LatLng latLng;
        if (v.equals(topMenuRoute)) {
            onSearchTab = true;
            // The search tab is locked to portrait; the map tab frees the orientation again.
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
        // Returns at once, so no later branch runs for the two picker buttons.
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
            // Turning markers on rebuilds them from the city data; turning them off removes them
            // from the map and keeps the data.
            if (cityMarkersShow) {
                initializeCityMarkersOnMap();
            }
            else {
                removeCityMarkersFromMap(city);
            }
            SharedPreferences.Editor editor = preferences.edit();
            // Stored under the city id, the same key onCreate and selectCity read.
            editor.putBoolean(getString(R.string.pref_key_city_markers_visible) +
                    "_" + city.id, cityMarkersShow);
            editor.apply();
        }
        if (v.getTag() != null && v.getTag().equals("selectCityRow")) {
            // The row's view id maps to its index in citiesList.
            selectCity(selectCitiesViewRowsList.getKeyTwoByKeyOne(v.getId()));
            mapCameraMoveToCity(true);
            selectCityDialog.dismiss();
        }
        else if (v.equals(cityMapMenu00) || v.equals(cityRoutes0ViewCloseButton)) {
            // Opening a panel dismisses the first two hints, closes the other panels and the zone
            // list, then toggles this panel; the same branch serves its close button. The other
            // five panel branches below work the same way.
            hideMsgViewForSelectCity();
            hideMsgViewForCityMapMenu0();
            cityRoutes5View.setVisibility(GONE);
            cityRoutes4View.setVisibility(GONE);
            cityRoutes3View.setVisibility(GONE);
            cityRoutes2View.setVisibility(GONE);
            cityRoutes1View.setVisibility(GONE);
            hideCityRouteZonesView();
            // A second tap on the same menu button closes the panel.
            cityRoutes0View.setVisibility(cityRoutes0View.getVisibility() != VISIBLE ? VISIBLE : GONE);
            // Stored so the open panel comes back after the next route reload.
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
            // The item's view id maps to its route id.
            int routeId = cityRoutesViewItemsList.getKeyTwoByKeyOne(v.getId());
            Route route = routesList.getByKey(routeId);
            if (route != null) {
                // A tap cycles the route. Unselected: added to list 0 and made the only entry of
                // list 1. Only in list 0: removed if another route is highlighted, otherwise
                // highlighted. In list 1: removed from both lists.
                boolean isRoute0Selected = routeIdsListSelected0.indexOf(routeId) >= 0;
                boolean isRoute1Selected = routeIdsListSelected1.indexOf(routeId) >= 0;
                if (isRoute1Selected) {
                    routeIdsListSelected0.remove((Integer)routeId);
                    routeIdsListSelected1.remove((Integer)routeId);
                    removeItemFromCityMapMenu1(routeId);
                    // Centring on the remaining routes happens only when no arrival stop is open.
                    route.removeFromMap(routeZonesGroupArrival == null);
                }
                else if (isRoute0Selected) {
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
                    // Routes highlighted before lose their highlight, and their panel items are
                    // restyled.
                    while (!routeIdsListSelected1.isEmpty()) {
                        int routeId1 = routeIdsListSelected1.remove(0);
                        View routeViewItem = cityRoutesViewItemsList.getByKeyTwo(routeId1);
                        if (routeViewItem != null) {
                            initializeCityRoutesItem(routeViewItem, routesList.getByKey(routeId1));
                        }
                    }
                    routeIdsListSelected1.add(routeId);
                    addItemToCityMapMenu1(routeId);
                    route.addToMap(routeZonesGroupArrival == null);
                    // Applies the limit, oldest first. With a limit of 3 and [a, b, c], selecting
                    // d leaves [b, c, d] and removes a from the map and the strip.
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
                // The tapped item is restyled after the lists have changed.
                initializeCityRoutesItem(v, routesList.getByKey(routeId));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(getString(R.string.pref_key_route_ids_selected0),
                        Utilities.toString(routeIdsListSelected0));
                editor.putString(getString(R.string.pref_key_route_ids_selected1),
                        Utilities.toString(routeIdsListSelected1));
                editor.apply();
                // The helper follows list 0. When it is empty, vehicle markers are rebuilt at once
                // from the helper's current lists.
                httpHelper.setRouteIdsList(routeIdsListSelected0);
                if (routeIdsListSelected0.isEmpty()) {
                    initializeRoutesDevices();
                }
                // Arrival tables are refilled because highlighted routes are listed first.
                initializeRoutesArrival();
            }
        }
        else if (v.getTag() != null && v.getTag().equals("cityMarkersMenuItem")) {
            // The button's view id maps to an index into city.markers.
            int markersId = cityMarkersMenuItemsList.getKeyTwoByKeyOne(v.getId());
            initializeCityMarkers(markersId);
            cityMarkersView.setVisibility(VISIBLE);
        }
        else if (v.equals(cityMarkersViewCloseButton)) {
            hideCityMarkersView();
        }
        else if (v.getTag() != null && v.getTag().equals("cityMarkersRow")) {
            // The row id maps to an index within the open group; both indices are checked against
            // their lists before use.
            int markerId = cityMarkersRowsList.getKeyTwoByKeyOne(v.getId());
            JSONMarkers markers = cityMarkersId >= 0 && cityMarkersId < city.markers.size()
                    ? city.markers.get(cityMarkersId)
                    : null;
            if (markers != null) {
                JSONMarker marker = markerId >= 0 && markerId < markers.list.size()
                        ? markers.list.get(markerId)
                        : null;
                // A marker with no latLng, or with either coordinate 0, is treated as having no
                // position.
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
            // A strip item tap dismisses every hint up to the strip hint.
            int routeId = cityMapMenu1ViewItemsList.getKeyTwoByKeyOne(v.getId());
            // Another route rebuilds and opens its zone list; the same route only toggles the
            // panel.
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
                // The panels were closed above, so their stored state is updated.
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
            // The row id maps to the zone id; the zone centre then finds the stop group, which is
            // keyed by LatLng.
            int routeZoneId = cityRouteZonesViewItemsList.getKeyTwoByKeyOne(v.getId());
            Route route = routesList.getByKey(cityRouteZonesRouteId);
            if (route != null) {
                for (JSONRouteZone routeZone : route.zones) {
                    if (routeZoneId == routeZone.id) {
                        latLng = new LatLng(routeZone.center.lat, routeZone.center.lng);
                        // The lookup relies on exact LatLng equality with the key that
                        // initializeRoutesZonesGroups built from the same zone coordinates.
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
            // Closing the arrival panel clears the stop and its stored centre.
            setRouteZonesGroupArrival(null);
        }
        else if (v.equals(arrivalView)) {
            if (routeZonesGroupArrival != null) {
                // The camera moves for any set center, south of the equator too. A center at
                // latitude 0 is skipped, but the info window is still shown.
                if (routeZonesGroupArrival.center.latitude != 0) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(routeZonesGroupArrival.center, zoomLevelForRouteZonesGroups));
                }
                if (routeZonesGroupArrival.marker != null) {
                    routeZonesGroupArrival.marker.showInfoWindow();
                }
            }
        }
        else if (v.equals(cityLocationBtn)) {
            // Before API 23 permissions are granted at install, so only the provider state is
            // checked.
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
                    // The request code must match the check in onRequestPermissionsResult, or a
                    // grant will not restart location.
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    }, REQUEST_CODE_LOCATION_PERMISSION);
                }
            }
        }
    }

    /**
     * Reruns the location tap once both permissions are held. It checks the current permission
     * state rather than grantResults, so a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onClick(cityLocationBtn);
        }
    }

    /**
     * Clears the stored reading to zeros, which onMapReady reads as no location, removes the old
     * marker and circle, and asks every enabled provider for updates; onLocationChanged takes the
     * first reply.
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
        // Zero time and distance ask for updates as often as the provider can deliver them.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
    }

    /**
     * Lets a strip item be dragged down to deselect its route. ACTION_DOWN puts a bitmap copy over
     * the window at the item and hides the item, ACTION_MOVE moves the copy, and ACTION_UP removes
     * it and drops the route past half the item height.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Object tag = view.getTag();
        if (tag != null && view.getTag().equals("cityMapMenu1Item")) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                view.setPressed(true);
                dragStartXY = new float[]{event.getX(), event.getY()};
                int[] viewLocation = new int[2];
                view.getLocationInWindow(viewLocation);
                // floating copy of the menu item that follows the finger
                viewForDragMapMenu1 = new ImageView(this);
                // View.draw renders the item as it looks now, including its pressed state.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                viewForDragMapMenu1.setImageBitmap(bitmap);
                // The margins are window coordinates, which fit because the decor view is a
                // FrameLayout.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
                params.leftMargin = viewLocation[0];
                params.topMargin = viewLocation[1];
                ((ViewGroup) getWindow().getDecorView()).addView(viewForDragMapMenu1, params);
                viewForDragMapMenu1.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (viewForDragMapMenu1 != null && dragStartXY != null) {
                    // the copy can only be dragged downwards
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewForDragMapMenu1.getLayoutParams();
                    // The item's place plus the finger's drag from the press point. Math.max keeps
                    // topMargin from ever getting smaller: an upward finger movement leaves the copy
                    // where it is.
                    int[] viewLocation = new int[2];
                    view.getLocationInWindow(viewLocation);
                    params.topMargin = (int) Math.max(params.topMargin, viewLocation[1] + (event.getY() - dragStartXY[1]));
                    viewForDragMapMenu1.setLayoutParams(params);
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int[] viewLocation = new int[2];
                int[] dragViewLocation = new int[2];
                // With a 60 px item, a 40 px drag gives 40 > 30 and removes the route, while a 20
                // px drag keeps it. With no copy, dragViewLocation stays at 0.
                view.getLocationInWindow(viewLocation);
                if (viewForDragMapMenu1 != null) {
                    viewForDragMapMenu1.getLocationInWindow(dragViewLocation);
                }
                // dragged down by more than half of its height: the route is removed from the menu
                boolean removed = dragViewLocation[1] - viewLocation[1] > view.getHeight() / 2;
                ((ViewGroup) getWindow().getDecorView()).removeView(viewForDragMapMenu1);
                viewForDragMapMenu1 = null;
                // Same bookkeeping as deselecting from a panel: lists, panel item style, strip,
                // map, preferences, helper and arrival tables.
                if (removed) {
                    hideMsgViewForCityMapMenu11();
                    int routeId = cityMapMenu1ViewItemsList.getKeyTwoByKeyOne(view.getId());
                    if (cityRouteZonesRouteId == routeId) {
                        hideCityRouteZonesView();
                    }
                    routeIdsListSelected0.remove(Integer.valueOf(routeId));
                    routeIdsListSelected1.remove(Integer.valueOf(routeId));
                    initializeCityRoutesItem(cityRoutesViewItemsList.getByKeyTwo(routeId), routesList.getByKey(routeId));
                    removeItemFromCityMapMenu1(routeId);
                    Route route = routesList.getByKey(routeId);
                    if (route != null) {
                        route.removeFromMap(routeZonesGroupArrival == null);
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(getString(R.string.pref_key_route_ids_selected0), Utilities.toString(routeIdsListSelected0));
                    editor.putString(getString(R.string.pref_key_route_ids_selected1), Utilities.toString(routeIdsListSelected1));
                    editor.apply();
                    httpHelper.setRouteIdsList(routeIdsListSelected0);
                    if (routeIdsListSelected0.isEmpty()) {
                        initializeRoutesDevices();
                    }
                    initializeRoutesArrival();
                    // Consuming ACTION_UP keeps the view from producing a click for this drag.
                    return true;
                }
                // A short drag shows the item again, and returning false lets the tap become a
                // click.
                view.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Stores the map, moves the built-in controls, registers the listeners, restores the saved
     * camera or the city view, redraws the saved location and adds the city markers.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        try {
            // moves the map's built-in controls away from the screen edges
            final ViewGroup parent = (ViewGroup) mapFragment.getView().findViewById(2).getParent();
            // Posted so layout has already run and the control sizes are known. Any lookup or cast
            // failure is logged, and the default placement stays.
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
                        // Top control 2 dp from the left and 45 dp from the top; bottom control 2
                        // dp from the right and 45 dp from the bottom. At density 3 that is 6 px
                        // and 135 px.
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
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        map.setBuildingsEnabled(false);
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        // The camera state comes from onCameraChange. A centre with either coordinate 0 counts as
        // not saved, and the city's default view is used instead.
        float zoom = preferences.getFloat(getString(R.string.pref_key_map_zoom_level), getResources().getInteger(R.integer.map_zoom_level_default));
        double centerLat = Double.parseDouble(preferences.getString(getString(R.string.pref_key_map_center_lat), "0"));
        double centerLng = Double.parseDouble(preferences.getString(getString(R.string.pref_key_map_center_lng), "0"));
        if (centerLat != 0 && centerLng != 0) {
            mapCameraMoveToCity(false, CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLng), zoom));
        } else {
            mapCameraMoveToCity(false);
        }
        // A reading stored by onLocationChanged is drawn again as after a live update; the zeros
        // written by startLocation show nothing.
        double locationLat = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_lat), "0"));
        double locationLng = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_lng), "0"));
        double locationAcc = Double.parseDouble(preferences.getString(getString(R.string.pref_key_location_acc), "0"));
        if (locationLat != 0 && locationLng != 0) {
            LatLng position = new LatLng(locationLat, locationLng);
            if (locationAcc > 0) {
                locationCircle = map.addCircle(new CircleOptions().center(position).fillColor(-1862689453).strokeWidth(0).radius(locationAcc).visible(true));
            }
            locationMarker = map.addMarker(new MarkerOptions().position(
                    position).icon(BitmapDescriptorFactory.fromBitmap(
                    getBitmapForLocationMarker())).anchor(0.5f, 1.0f).visible(true));
        }
        // The map exists now, so the city markers skipped before it can be added.
        initializeCityMarkersOnMap();
    }

    /**
     * The search tab is offered the click first. Otherwise a tap on the map closes any open route
     * panel, storing the states only if one was open, and then the zone list.
     */
    @Override
    public void onMapClick(LatLng position) {
        Log.d(LOG_TAG, "Click on: " + position.toString());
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
        if (hidden) {
            applyPreferencesCityRoutesViews();
        }
        hideCityRouteZonesView();
    }

    /**
     * Sets or clears the stop shown in arrivalView. Setting passes the group's zone ids to the
     * helper, fills the tables, shows the marker's info window and stores the centre. Clearing
     * hides the panel, empties its title and tables, and removes the stored centre.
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
            // Stored as a two-number string; initializeRoutesZonesGroups reads it to restore the
            // stop after a reload.
            editor.putString(getString(R.string.pref_key_route_zones_group_arrival), Utilities.toString(new double[]{
                    this.routeZonesGroupArrival.center.latitude,
                    this.routeZonesGroupArrival.center.longitude
            }));
        } else {
            if (this.routeZonesGroupArrival != null && this.routeZonesGroupArrival.marker != null) {
                this.routeZonesGroupArrival.marker.hideInfoWindow();
                // The marker stayed visible while its stop was chosen; afterwards it follows the
                // stop zoom threshold again.
                this.routeZonesGroupArrival.marker.setVisible(map.getCameraPosition().zoom >= zoomLevelForRouteZonesGroups);
            }
            this.routeZonesGroupArrival = null;
            httpHelper.setRoutesZonesIdsList(null);
            arrivalView.setVisibility(View.GONE);
            ((TextView) arrivalView.findViewById(R.id.arrivalViewTitle)).setText("");
            TableLayout arrivalViewBody0 = arrivalView.findViewById(R.id.arrivalViewBody0);
            TableLayout arrivalViewBody1 = arrivalView.findViewById(R.id.arrivalViewBody1);
            TableLayout arrivalViewBody2 = arrivalView.findViewById(R.id.arrivalViewBody2);
            // The first row of each table stays; only the rows after it are removed.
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
     * Fills the zone list for a route, numbered from 1 with localised zone names. The list is
     * cleared first and refilled only for a route other than cityRouteZonesRouteId, which then
     * takes the new id.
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

    /**
     * Compares the new zoom with the last stored one and changes each layer only when its
     * threshold is crossed. With a route threshold of 13, going from 12.5 to 13.2 shows routes,
     * 13.2 to 14 changes nothing, and 14 to 12 hides them.
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        float zoomOld = preferences.getFloat(getString(R.string.pref_key_map_zoom_level), 0);
        Log.d(LOG_TAG, "zoom old: " + zoomOld + ", zoom new: " + position.zoom);
        if (zoomOld != position.zoom) {
            // Any zoom change may offer the arrival-1 hint.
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
                for (Route route : routesList.toArray(new Route[routesList.size()])) {
                    route.setVisible(routesVisible);
                }
            }
            if (routeZonesGroupsVisible != null) {
                for (RouteZonesGroup group : routesZonesGroupsList.toArray(new RouteZonesGroup[routesZonesGroupsList.size()])) {
                    // The marker of the chosen stop stays visible at any zoom.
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
                // Zooming below the vehicle threshold also closes the arrival panel.
                if (!devicesVisible && routeZonesGroupArrival != null) {
                    setRouteZonesGroupArrival(null);
                }
            }
        }
        // Stored on every camera change, pans included; the stored zoom is the baseline for the
        // next comparison and for the next start.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(getString(R.string.pref_key_map_zoom_level), position.zoom);
        editor.putString(getString(R.string.pref_key_map_center_lat), String.valueOf(position.target.latitude));
        editor.putString(getString(R.string.pref_key_map_center_lng), String.valueOf(position.target.longitude));
        editor.apply();
    }

    /**
     * The search tab is offered the click first. A stop marker toggles the arrival panel for its
     * stop, a vehicle marker toggles its number plate label, and any other marker shows its info
     * window. Returning true suppresses the map's default camera move and info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d(LOG_TAG, "onMarkerClick");
        if (routeSearch.onMarkerClick(marker.getPosition())) {
            return true;
        }
        // Stop groups are keyed by their centre, so the marker position finds the group.
        RouteZonesGroup routeZonesGroup = routesZonesGroupsList.getByKey(marker.getPosition());
        if (routeZonesGroup == null) {
            for (Device device : routesDevicesList.toArray(new Device[routesDevicesList.size()])) {
                if (device.marker != null && device.marker.equals(marker)) {
                    if (!device.govNumber.isEmpty()) {
                        // toggles the government number label of the device
                        device.govNumberVisible ^= true;
                        // addToMap runs again so the icon is redrawn with or without the label.
                        device.addToMap(new LatLng(device.marker.getPosition().latitude, device.marker.getPosition().longitude));
                    }
                    return true;
                }
            }
            marker.showInfoWindow();
            return true;
        }
        // Tapping a stop counts as having seen the arrival-1 hint.
        hideMsgViewForArrival1(true);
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


    /**
     * Styles a panel item for its route. Highlighted routes (list 1) and selected ones (list 0)
     * show the route colour with different text styles; the rest are plain. A missing short name
     * shows "?". It also gives new items an id and a click listener.
     */
    private void initializeCityRoutesItem(View view, Route route) {
        if(view != null && route != null) {
            if(view.getId() == View.NO_ID) {
                view.setId(generateViewId());
            }
            view.setOnClickListener(this);
            ViewGroup itemView = (ViewGroup)view;
            TextView textShortName = (TextView) itemView.getChildAt(0);
            View imageColor = itemView.getChildAt(1);
            if(route.shortName != null && route.shortName.length() > 0) textShortName.setText(route.shortName);
            else textShortName.setText("?");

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

    /**
     * Rebuilds one menu button per marker group that has an icon. A group without an icon gets no
     * button, but the stored index still points to the right place in city.markers.
     */
    private synchronized void initializeCityMarkersMenu() {
        ViewGroup menuView = (ViewGroup)findViewById(R.id.cityMarkersMenu);
        menuView.removeAllViews();
        cityMarkersMenuItemsList.clear();
        if(this.city == null) return;

        if(this.city.markers != null && !this.city.markers.isEmpty()) {
            Log.d(LOG_TAG, "initializeCityMarkersMenu " + this.city.markers.size());
            for(int i = 0; i < this.city.markers.size(); i++) {
                JSONMarkers markers = this.city.markers.get(i);
                if(markers.drawable != null) {
                    View itemView = getLayoutInflater().inflate(R.layout.city_markers_menu_item, menuView, false);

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

    /**
     * Fills cityMarkersView for group id: the group info as title and one numbered row per marker.
     * An invalid id leaves the panel empty but is still stored in cityMarkersId.
     */
    private void initializeCityMarkers(int id) {
        cityMarkersId = id;
        TextView titleTextView = (TextView) cityMarkersView.findViewById(R.id.cityMarkersTitle);
        ViewGroup bodyViewGroup = (ViewGroup)cityMarkersView.findViewById(R.id.cityMarkersBody);
        View itemView, numberView, infoView;
        titleTextView.setText("");
        bodyViewGroup.removeAllViews();
        cityMarkersRowsList.clear();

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

                cityMarkersRowsList.put(itemView.getId(), i, itemView);
                bodyViewGroup.addView(itemView);
            }
        }
    }

    /**
     * Removes the current city markers, then, if markers are switched on, adds one map marker per
     * entry with coordinates, using the group icon scaled by scaledDensity: a 20 px icon at
     * scaledDensity 3 becomes 60 px. Visibility follows the vehicle threshold at the moment of
     * creation.
     */
    private synchronized void initializeCityMarkersOnMap() {
        removeCityMarkersFromMap(this.city);
        // Removal runs before the map check; without a map nothing is added.
        if(this.map == null || this.city == null) return;

        if(this.city.markers != null && !this.city.markers.isEmpty() && this.cityMarkersShow) {
            Log.d(LOG_TAG, "initializeCityMarkersOnMap " + this.city.id);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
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
                    // Only an entry exactly at 0,0 is skipped here, unlike the row tap in onClick,
                    // which skips either coordinate being 0.
                    if(marker.latLng.lat == 0d && marker.latLng.lng == 0d) continue;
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

    /**
     * Takes the city as a parameter, so callers can clear the old city's markers before city is
     * replaced.
     */
    private synchronized void removeCityMarkersFromMap(JSONCity city) {
        if(city == null || city.markers == null || city.markers.isEmpty()) return;

        Log.d(LOG_TAG, "removeCityMarkersFromMap " + city.id);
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

    /**
     * Mark and sweep over routes: all are marked unchecked, routes from the helper are created or
     * updated, selected routes not yet drawn are added, and any route left unchecked is removed
     * from the strip, the map and the list. Ends by rebuilding the panels.
     */
    private void initializeRoutes(HTTPHelper httpHelper) {
        if(httpHelper == null) return;
        Log.d(LOG_TAG, "initializeRoutes");

        for(Route route : routesList) {
            route.check = false;
        }
        for(JSONRoute jsonRoute : httpHelper.getRoutesList()) {
            Route route = routesList.getByKey(jsonRoute.id);
            if(route == null) {
                // The anonymous Route subclass binds the route to this activity's map, colour
                // rule, z-order and centring.
                route = new Route(jsonRoute) {
                    @Override
                    protected void initializeColor() {
                        this.color = Utilities.stringToColor(this.outLineColor, ROUTE_LINE_STROKE_ALPHA);
                    }

                    @Override
                    protected void initializePolyline() {
                        // A null polylinesList is treated as not on the map, both here and in the
                        // selection check below.
                        if(polylinesList == null) return;
                        // Old lines are removed first, so an update does not stack copies on the
                        // map.
                        removeFromMap(false);
                        for(JSONRouteLine jsonLine : lines) {
                            List<LatLng> points = new ArrayList<>();
                            for(JSONLatLng latLng : jsonLine.points) {
                                points.add(new LatLng(latLng.lat, latLng.lng));
                            }
                            Polyline polyline = MainActivity.this.map.addPolyline(new PolylineOptions()
                                    .addAll(points)
                                    .color(color)
                                    .width(ROUTE_LINE_WIDTH)
                                    .visible(MainActivity.this.map.getCameraPosition().zoom >= MainActivity.this.zoomLevelForRoutes));
                            this.polylinesList.add(polyline);
                        }
                    }

                    @Override
                    public void addToMap(boolean center) {
                        // After drawing, the z-order is recomputed so highlighted routes stay on
                        // top.
                        super.addToMap(center);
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
            // Selected routes that are not drawn yet are added without moving the camera.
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
     * The order in list 0 gives z 1, 2, … and list 1 gives 101, 102, …. With list 0 [7, 9] and
     * list 1 [9], route 7 gets 1 and route 9 gets 2, then 101.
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

    /**
     * Groups the zones of all routes by exact centre coordinates, so zones of several routes at
     * one point share a stop group and a single marker. Mark and sweep as in initializeRoutes;
     * afterwards, if no stop is chosen, the stored stop is restored.
     */
    private void initializeRoutesZonesGroups() {
        // With no routes the existing groups are left untouched.
        if(routesList.isEmpty()) return;

        for(RouteZonesGroup routeZonesGroup : routesZonesGroupsList) {
            routeZonesGroup.check = false;
        }
        for(Route route : routesList) {
            if (route.zones == null || route.zones.isEmpty()) continue;
            for(JSONRouteZone zone : route.zones) {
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
        for(RouteZonesGroup routeZonesGroup : routesZonesGroupsList.toArray(new RouteZonesGroup[routesZonesGroupsList.size()])) {
            if(routeZonesGroup.check == false) {
                routeZonesGroup.removeFromMap();
                routesZonesGroupsList.removeByKey(routeZonesGroup.center);
            }
        }

        // Restores the stop stored by setRouteZonesGroupArrival, but only if a group still sits at
        // exactly that point.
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

    /**
     * Rebuilds vehicle markers from the helper's current and previous device lists. For each
     * current device the same id is looked up among the previous positions; a new marker is placed
     * at the earlier position and animated to the current one. Devices not seen this round are
     * swept.
     */
    private synchronized void initializeRoutesDevices(HTTPHelper httpHelper) {
        if(httpHelper == null) return;
        for(Device device : routesDevicesList) {
            device.check = false;
        }
        HashList<JSONRouteDevices> jsonRouteDevicesList = httpHelper.getRoutesDevicesList();

        HashList<JSONRouteDevices> jsonRouteDevicesOldList = httpHelper.getRoutesDevicesOldList();

        Log.i("print", "http helper was executed " + jsonRouteDevicesOldList.size());

        try {
            Log.i("print", "return old main lat " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lat);
            Log.i("print", "return old main lng " + jsonRouteDevicesOldList.get(0).devices.get(0).location.lng);
        } catch (Exception e) {
            Log.i("print", "return old main error ", e);
        }

            // Position of the current entry in jsonRouteDevicesList, counted from 1
            int routeDevicesIndex = 0;
            // The route index counts from 1 and pairs each current entry with the previous entry
            // at the same position.
            for(JSONRouteDevices jsonRouteDevices : jsonRouteDevicesList) {
                routeDevicesIndex++;
                Route route = routesList.getByKey(jsonRouteDevices.routeId);

                if (route == null) continue;

                for (JSONDevice jsonDevice : jsonRouteDevices.devices) {
                    JSONDevice jsonDevice2 = jsonDevice;

                    // The previous list is used only when it has the same length as the current
                    // one; otherwise the current list stands in, so the start and end positions
                    // are the same.
                    if (jsonRouteDevicesOldList.size() > 0
                            && jsonRouteDevicesOldList.size() == jsonRouteDevicesList.size()) {
                        JSONRouteDevices jsonRouteDevicesOld = jsonRouteDevicesOldList.get(routeDevicesIndex - 1);

                        for (JSONDevice j : jsonRouteDevicesOld.devices) {
                            // The last entry with a matching id wins; with none, jsonDevice2 stays
                            // the current device.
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
                                    // Animates from the position passed to addToMap to the
                                    // device's current location.
                                    MarkerAnimation.animateMarkerToGB(this.marker, new LatLng(this.location.lat, this.location.lng), new LatLngInterpolator.Spherical());
                                }
                            };
                            routesDevicesList.put(device.id, device);
                            if(jsonDevice2 != null)
                                device.addToMap(new LatLng(jsonDevice2.location.lat, jsonDevice2.location.lng));
                            else
                                device.addToMap(new LatLng(jsonDevice.location.lat, jsonDevice.location.lng));
                        } else {
                            // Existing markers are updated in place through Device.initialize with
                            // both positions.
                            device.initialize(jsonDevice, jsonDevice2);
                            device.check = true;
                        }
                    } else {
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

    /**
     * Fills up to three arrival tables for the chosen stop. The routes serving the stop decide
     * which tables show. Each table lists highlighted routes first with the stronger style, then
     * other arrivals until a count or height limit. Each row's feature icons come from the
     * matching device in the helper's arrival device list.
     */
    private synchronized void initializeRoutesArrival(HTTPHelper httpHelper) {

        if (httpHelper == null) return;

        if (routeZonesGroupArrival == null) return;

        Point size = Utilities.getDisplaySize(getWindowManager().getDefaultDisplay());

        // Snapshot of the highlighted route ids, in the order they were chosen.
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
            // Codes {1}, {4}, {5} and {6} go to table 0, {3} to table 2 and {2} to table 1; for
            // each route the first matching test wins.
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
        // The loops below remove the arrivals they list, so they work on a copy of the helper's data.
        if (jsonRoutesArrival != null) jsonRoutesArrival = new Gson().fromJson(new Gson().toJson(jsonRoutesArrival), JSONRoutesArrival.class);

        JSONDeviceArrival jsonDeviceArrival;

        HashList<JSONRouteDevices> jsonRouteDevicesList = httpHelper.getRoutesArrivalDevices();

        Log.i("NIKO", "Trackers Size: " + String.valueOf(jsonRouteDevicesList.size()));
        JSONRouteDevices jsonRouteDevices;

        JSONDevice jsonDevice;
        if (isA1Visible) {
            arrivalViewBody0.setVisibility(View.VISIBLE);
            arrivalViewSpace0.setVisibility(View.VISIBLE);
            arrivalView.invalidate();
            if (arrivalViewBody0.getChildCount() > 1) {
                arrivalViewBody0.removeViews(1, arrivalViewBody0.getChildCount() - 1);
            }
            if (jsonRoutesArrival != null && jsonRoutesArrival.a1 != null && !jsonRoutesArrival.a1.isEmpty()) {
                // selected routes are listed first, highlighted
                if (routeIds != null) {
                    // Only the first arrival found for each highlighted route gets a highlighted
                    // row.
                    for (int routeId : routeIds) {
                        for (int i = 0; i < jsonRoutesArrival.a1.size(); i++) {
                            jsonDeviceArrival = jsonRoutesArrival.a1.get(i);
                            if (jsonDeviceArrival.routeId == routeId) {
                                jsonDevice = new JSONDevice();
                                // Looks for the device with this arrival's device id on its route;
                                // if none is found, a new JSONDevice stands in for it.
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
                                // Removing the used arrival keeps it out of the second loop.
                                jsonRoutesArrival.a1.remove(i);
                                break;
                            }
                        }
                    }
                }
                View row;
                for (int i = 0; i < jsonRoutesArrival.a1.size(); i++) {
                    // The count includes the first row kept by the clearing step: with a maximum
                    // of 5, adding stops at 6 children, that is 5 added rows.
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
                    row.measure(0, 0);
                    arrivalViewBody0.measure(0, 0);
                    // Height limit of 35% of the display: on a 2000 px screen a row is not added
                    // once it would push the table past 700 px, but only after the table holds the
                    // minimum count.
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
                    // This table's limit is 33% of the display height instead of 35%.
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

        // Keeps the stop's info window open after each refill.
        if (routeZonesGroupArrival == null) return;
        if (routeZonesGroupArrival.marker != null) routeZonesGroupArrival.marker.showInfoWindow();
    }

    private View getInstanceArrivalBodyRow(ViewGroup container, JSONDeviceArrival jsonDeviceArrival, JSONDevice jsonDevice) {
        return getInstanceArrivalBodyRow(container, jsonDeviceArrival, false, jsonDevice);
    }

    /**
     * Inflates one arrival row: a combined feature icon, the route short name (blank for an
     * unknown route) and the time value as received. setTextApperance applies the highlighted
     * style.
     */
    private View getInstanceArrivalBodyRow(ViewGroup container, JSONDeviceArrival jsonDeviceArrival, boolean setTextApperance, JSONDevice jsonDevice) {

        LayoutInflater inflater = getLayoutInflater();

        ViewGroup arrivalBodyRow = (ViewGroup) inflater.inflate(R.layout.arrival_body_row, container, false);

        arrivalBodyRow.setId(generateViewId());

        ImageView icon = (ImageView) arrivalBodyRow.getChildAt(0);
        TextView routeName = (TextView) arrivalBodyRow.getChildAt(1);
        TextView arrivalTime = (TextView) arrivalBodyRow.getChildAt(2);

        Route route = routesList.getByKey(jsonDeviceArrival.routeId);

        List<Bitmap> icons = new ArrayList<>();

        Bitmap primaryBitmap;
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
            if(icons.size()==2){
                for (int i = 0; i < icons.size(); i++) {
                    primaryBitmap = mergeBitmaps(primaryBitmap, icons.get(i), (float) (i==0 ? 0 : 25), 12);
                }
            } else {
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
     * Returns a new 50 by 50 bitmap with bitmap1 drawn at the origin and bitmap2 scaled to 25 by
     * 25 at (x, y). Neither input is changed, so each call in a loop allocates a new result.
     */
    public static Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2, float x, float y) {
        Bitmap result;
        result =Bitmap.createBitmap(50,50, bitmap1.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap1, 0f, 0f, null);
        Bitmap bitmap2Scaled = Bitmap.createScaledBitmap(bitmap2, 25, 25, true);
        canvas.drawBitmap(bitmap2Scaled,x,y , null);
        return result;
    }

    /**
     * Animates the camera to the joined bounds of all selected routes, then stores one zoom step
     * below the final zoom as the vehicle threshold: fitting at 13.4 shows vehicles and city
     * markers from 12.4 up. Routes without bounds are skipped; with none, nothing happens. A
     * cancelled animation leaves the threshold unchanged.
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
                latLngBounds = latLngBounds.including(route.bounds.northeast).including(route.bounds.southwest);
            }
        }
        if (latLngBounds == null) return;

        map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {}
            @Override
            public void onFinish() {
                zoomLevelForRouteDevices = map.getCameraPosition().zoom - 1F;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat(getString(R.string.pref_key_map_zoom_level_for_devices), zoomLevelForRouteDevices);
                editor.apply();
            }
        });
    }

    /**
     * Adds a square strip item for a selected route unless one exists. Its size is taken from the
     * label's height, which is 0 before layout, so initializeCityMapMenu posts its calls. Then all
     * items are restyled, with highlighted routes in the list 1 style.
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
            linearLayoutParams.width = cityMapMenuLabel.getHeight();
            linearLayoutParams.height = cityMapMenuLabel.getHeight();
            item.setLayoutParams(linearLayoutParams);
            ((TextView) ((ViewGroup) item).getChildAt(0)).setText(route.shortName);
            ((ViewGroup) item).getChildAt(1).setBackgroundColor(route.color);
            ((ViewGroup) cityMapMenu1).addView(item);
            cityMapMenu1ViewItemsList.put(item.getId(), routeId, item);
        }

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

        // A new item can be what allows the strip hints to appear.
        showMsgViewForCityMapMenu10();
        showMsgViewForCityMapMenu11();
    }


    /**
     * Removes the route's strip item. When none are left, the strip and both its hints are hidden
     * without marking the hints as seen.
     */
    private void removeItemFromCityMapMenu1(int itemId0) {
        View view = cityMapMenu1ViewItemsList.getByKeyTwo(itemId0);
        if (view != null) {
            ((ViewGroup) cityMapMenu1).removeView(view);
            cityMapMenu1ViewItemsList.removeByKeyTwo(itemId0);
        }
        if (cityMapMenu1ViewItemsList.isEmpty()) {
            msgViewForCityMapMenu10.setVisibility(View.GONE);
            msgViewForCityMapMenu11.setVisibility(View.GONE);
            cityMapMenu1.setVisibility(View.GONE);
        }

        showMsgViewForCityMapMenu11();
    }

    /**
     * Sorts routes into six panels by code, then fills each panel with rows of items whose width
     * comes from the first item measured. Afterwards only buttons of non-empty panels show, stored
     * open states are restored, hints are offered, and the strip is rebuilt after layout.
     */
    private void initializeCityMapMenu() {
        Log.d(LOG_TAG, "initializeMapMenuCity");

        HashDoubleList<View> routesViewItemsList = new HashDoubleList<>();

        List<Route> routesListTmp = new ArrayList<>(0);
        List<Route> routesListTmp2 = new ArrayList<>(0);
        List<Route> routesListTmp3 = new ArrayList<>(0);
        List<Route> routesListTmp4 = new ArrayList<>(0);
        List<Route> routesListTmp5 = new ArrayList<>(0);
        List<Route> routesListTmp6 = new ArrayList<>(0);

        // ids keeps a route in a single panel: info with both {2} and {5} puts the route only in
        // the code 5 list, because codes are tested from {6} down.
        List<Integer> ids = new ArrayList<>(0);

        for (Route route : routesList) {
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

        Point size = Utilities.getDisplaySize(getWindowManager().getDefaultDisplay());
        int maxColumns = -1;
        viewGroup = (ViewGroup) ((ViewGroup) cityRoutes0View).getChildAt(2);
        viewGroup = (ViewGroup) viewGroup.getChildAt(0);
        viewGroup.removeAllViews();
        if (!routesListTmp.isEmpty()) {
            viewGroup0 = null;
            for (int i = 0; i < routesListTmp.size(); i++) {
                Route route = routesListTmp.get(i);
                if (i == 0 || i % maxColumns == 0) {
                    viewGroup0 = (ViewGroup) getLayoutInflater().inflate(R.layout.city_routes_row, viewGroup, false);
                    viewGroup.addView(viewGroup0);
                }
                if (viewGroup0 != null) {
                    view = getLayoutInflater().inflate(R.layout.city_routes_item, viewGroup0, false);
                    initializeCityRoutesItem(view, route);
                    routesViewItemsList.put(view.getId(), route.id, view);
                    viewGroup0.addView(view);
                    // Portrait: screen width over item width, minus 1; landscape: half the width
                    // over item width; at most 7. On a 1080 px portrait screen with 120 px items
                    // this gives 8, so 7, and new rows start at items 7, 14, ….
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

        // The id map is replaced in one step, so items of the old panels no longer resolve.
        cityRoutesViewItemsList = routesViewItemsList;

        cityLoaderView.setVisibility(View.GONE);
        // The first button turns INVISIBLE rather than GONE when empty, so it keeps its space; the
        // others collapse.
        cityMapMenu00.setVisibility(routesListTmp.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        cityMapMenu01.setVisibility(routesListTmp2.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu02.setVisibility(routesListTmp3.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu03.setVisibility(routesListTmp4.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu04.setVisibility(routesListTmp5.isEmpty() ? View.GONE : View.VISIBLE);
        cityMapMenu05.setVisibility(routesListTmp6.isEmpty() ? View.GONE : View.VISIBLE);
        // A panel reopens only if it was open before and its button is visible.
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

        if (!routesList.isEmpty()) {
            showMsgViewForCityMapMenu0();
            showMsgViewForCityMapMenu10();
            showMsgViewForCityMapMenu11();
            showMsgViewForArrival0();
        }

        // Runs after layout, so cityMapMenuLabel has a height when addItemToCityMapMenu1 sizes the
        // strip items from it.
        cityMapMenuLabel.post(new Runnable() {
            @Override
            public void run() {
                for (int routessIdsSelected0Id : routeIdsListSelected0) {
                    addItemToCityMapMenu1(routessIdsSelected0Id);
                }
                // Preloads the zone list for the last highlighted route.
                if (!routeIdsListSelected1.isEmpty()) {
                    initializeCityRouteZones(
                            routeIdsListSelected1.get(routeIdsListSelected1.size() - 1)
                    );
                }
            }
        });
    }

    /**
     * Switches to the city at index; an index out of range (such as -1) selects no city. Does
     * nothing when the same city is chosen again.
     */
    private void selectCity(int index) {
        boolean cityChanged;
        JSONCity city = index >= 0 && index < citiesList.size() ? citiesList.get(index) : null;

        // A null target always counts as a change, so selectCity(-1) clears the screen even with
        // no city chosen.
        cityChanged = city == null || this.city == null || !this.city.equals(city);

        Log.d(LOG_TAG, "selectCity");

        if (cityChanged) {
            if (city != null) {
                Crashlytics.setString("city_id", city.id);
            }

            routeSearch.changeCity();

            //reset data and ui
            if (!routesList.isEmpty()) {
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

            // The previous city's markers are removed before city is replaced, because they live
            // on its JSONMarker entries.
            removeCityMarkersFromMap(this.city);

            routesDevicesList.clear();
            routesZonesGroupsList.clear();
            routeIdsListSelected0.clear();
            routeIdsListSelected1.clear();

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
            // An empty string is stored for no city, which onCreate reads as no saved city.
            editor.putString(getString(R.string.pref_key_city_selected), this.city != null ? new Gson().toJson(this.city) : "");

            // Panel states and selected routes belong to the old city and are dropped with it.
            editor.remove(getString(R.string.pref_key_map_menu_city_0));
            editor.remove(getString(R.string.pref_key_map_menu_city_1));
            editor.remove(getString(R.string.pref_key_map_menu_city_2));
            editor.remove(getString(R.string.pref_key_map_menu_city_3));
            editor.remove(getString(R.string.pref_key_map_menu_city_4));
            editor.remove(getString(R.string.pref_key_map_menu_city_5));

            editor.remove(getString(R.string.pref_key_route_ids_selected0));
            editor.remove(getString(R.string.pref_key_route_ids_selected1));

            editor.apply();

            httpHelper.setRouteIdsList(null, false);
            httpHelper.setCity(this.city);

            ((TextView) ((ViewGroup) cityMapMenuLabel).getChildAt(1))
                    .setText(city!= null ? city.name1.toUpperCase() : "");
            ((ImageView) topMenuSelectCity)
                    .setImageDrawable(city == null || city.drawable == null ?
                            new BitmapDrawable(null, (Bitmap) null) :
                            city.drawable);

            initializeCityMarkersMenu();

            cityMarkersView.setVisibility(View.GONE);
            ((ViewGroup) cityMarkersView.findViewById(R.id.cityMarkersBody)).removeAllViews();

            // Marker visibility is read under the new city's id.
            cityMarkersShow =  this.city == null ||
                    preferences.getBoolean(getString(R.string.pref_key_city_markers_visible) + "_" + this.city.id, true);

            ((ImageView) ((ViewGroup) cityMarkersShowButton).getChildAt(0))
                    .setImageResource(cityMarkersShow ? R.drawable.img_040 : R.drawable.img_039);

            initializeCityMarkersOnMap();

            if (this.city != null) {
                getAds(this.city.id);
            }
        }
    }

    // Waits until the zone groups are loaded, then picks the one closest to the saved location
    public void getNearestStop() {
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!routesZonesGroupsList.isEmpty()) {
                    Integer i;
                    // Compares squared degree differences, not metres: a stop 0.01° north and
                    // 0.01° east scores 0.0002. The starting bound is larger than any sum of
                    // squared degree differences, so any stop beats it.
                    Double minDistance = 9.9999999E06;
                    Integer arrivalZoneGroup = 0;
                    Double dLat;
                    Double dLng;
                    // With no stored reading both values are 0, and the stop nearest to 0,0 is
                    // chosen.
                    Double fLat = Double.parseDouble(preferences.getString(MainActivity.this.getResources().getString(R.string.pref_key_location_lat), "0.0"));
                    Double fLng = Double.parseDouble(preferences.getString(MainActivity.this.getResources().getString(R.string.pref_key_location_lng), "0.0"));
                    for(i = 0; i < routesZonesGroupsList.size(); i++) {
                        // Maximum minus minimum gives the absolute difference.
                        dLat = Math.max(routesZonesGroupsList.get(i).center.latitude, fLat) - Math.min(routesZonesGroupsList.get(i).center.latitude, fLat);
                        dLng = Math.max(routesZonesGroupsList.get(i).center.longitude, fLng) - Math.min(routesZonesGroupsList.get(i).center.longitude, fLng);
                        if(dLat*dLat+dLng*dLng < minDistance) {
                            minDistance = dLat*dLat+dLng*dLng;
                            arrivalZoneGroup = i;
                        }
                    }
                    setRouteZonesGroupArrival(routesZonesGroupsList.get(arrivalZoneGroup));
                }
                else {
                    // Posts itself again every second until zone groups are loaded.
                    h.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Asks the ad endpoint for the city's ad mode. Mode 1 rotates custom banners, opens a banner's
     * link on tap and schedules a full-screen ad after 3 s. Mode 2 loads the AdView. Any other
     * mode hides both. Timers of an earlier response are cancelled first.
     */
    public void getAds(final String key) {
        Log.i("selectCity",key);
        String apiUrl = URL_ADS + "/city/get_ads?city_id="+key+"&platform=and";
        StringRequest request = new StringRequest(Request.Method.GET, apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.i("selectCity",response);
                customAdView = findViewById(R.id.customAdView);
                final AdView adView = findViewById(R.id.adView);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.get("mode").toString().equals("1")) {
                        adView.setVisibility(View.GONE);
                        customAdView.setVisibility(View.VISIBLE);
                        final JSONArray banners = responseObj.getJSONArray("banners");
                        Integer bannerDelay = 5000;
                        if(banners.length() > 0) {
                            JSONObject firstBanner = banners.getJSONObject(0);
                            // The first banner's interval sets the period for all banners: 8 gives
                            // 8000 ms, and an empty list keeps 5000 ms.
                            bannerDelay = firstBanner.getInt("interval") * 1000;
                        }
                        if(bannerAdTimer != null) {
                            bannerAdTimer.cancel();
                            Log.i("bannerAdTimer","wasCancelled");
                        }
                        bannerAdTimer = new Timer();
                        Log.i("bannerAdTimer","scheduled");
                        bannerAdTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(banners.length() > 0) {
                                        // A random banner is picked on each tick, so the same one
                                        // may come again.
                                        Integer bannerIndex2 = new Random().nextInt(banners.length());
                                        if(banners.length() == 0) {
                                            customAdView.setVisibility(View.GONE);
                                        }
                                        else {
                                            try {
                                                JSONObject banner = banners.getJSONObject(bannerIndex2);
                                                String bannerLink = banner.getString("link");
                                                if (!bannerLink.startsWith("http://") && !bannerLink.startsWith("https://"))
                                                    bannerLink = "http://" + bannerLink;
                                                String finalUrl = bannerLink;
                                                // Both caches are off, so the image is downloaded
                                                // again on every tick.
                                                Picasso.get()
                                                        .load(banner.getString("image_url"))
                                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                        .fit()
                                                        .centerInside()
                                                        .into(customAdView);
                                                customAdView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The banner click and the full-screen ad share
                                                        // AD_REQUEST, so returning from either clears
                                                        // adIndicator in onActivityResult.
                                                        adIndicator = true;
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                                        startActivityForResult(intent, AD_REQUEST);
                                                    }
                                                });
                                            } catch (JSONException e) {
                                            }
                                        }
                                    }
                                    else {
                                        customAdView.setVisibility(View.GONE);
                                    }
                                }
                            }); }
                        }, 0, bannerDelay);

                        if(adTimer != null) {
                            adTimer.cancel();
                            Log.i("adTimer","wasCancelled");
                        }
                        adTimer = new Timer();
                        Log.i("adTimer","scheduled");
                        // Runs once after 3000 ms on the timer thread; displayFullscreenAd only
                        // queues a request.
                        adTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                displayFullscreenAd();
                            }
                        }, 3 * 1000);
                    }
                    else if (responseObj.get("mode").toString().equals("2")){
                        // The api_key value is logged and not passed to the AdRequest below.
                        String key = responseObj.get("api_key").toString();
                        Log.i("selectCityApiKey",key);

                        if(!adExist) {
                        }
                        AdRequest adRequest = new AdRequest.Builder().build();
                        adView.loadAd(adRequest);
                        adView.setVisibility(View.VISIBLE);
                        customAdView.setVisibility(View.GONE);
                        adExist = true;
                    }
                    else {
                        adView.setVisibility(View.GONE);
                        customAdView.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("selectCity","error");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        adsRequestQueue.add(request);
    }

    /**
     * Requests the city's ads again and opens AdsActivity with the full-screen ad's image, link
     * and interval in milliseconds. adIndicator is set first so onPause keeps the app alive while
     * the ad shows. A response without full_screen_ad is only logged.
     */
    void displayFullscreenAd() {
        String apiUrl = URL_ADS + "/city/get_ads?city_id="+city.getId()+"&platform=and";
        StringRequest request = new StringRequest(Request.Method.GET, apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.i("timercity",city.getId());
                Log.i("timerResponse",response);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject fullscreenAd = responseObj.getJSONObject("full_screen_ad");

                    String adImage = fullscreenAd.getString("image_url");
                    String adLink = fullscreenAd.getString("link");
                    Integer adInterval = fullscreenAd.getInt("interval") * 1000;
                    Log.i("adTimer","willOpen");
                    adIndicator = true;
                    Intent intent = new Intent(getApplicationContext(), AdsActivity.class);
                    intent.putExtra("image",adImage);
                    intent.putExtra("link",adLink);
                    intent.putExtra("interval", adInterval);
                    startActivityForResult(intent, AD_REQUEST);
                } catch (Exception e) {
                    Log.i("fullscreenAdError",e.getLocalizedMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("selectCity","error");
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        adsRequestQueue.add(request);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only AD_REQUEST belongs to the ad screens; other results are ignored.
        if (requestCode == AD_REQUEST) {
            adIndicator = false;
            Log.i("adIndicator onResult", String.valueOf(adIndicator));
        }
    }

    /**
     * Public overload that moves the camera without animation.
     */
    public void mapCameraMoveToCity() {
        mapCameraMoveToCity(false);
    }

    /**
     * Does nothing without a city; otherwise centres on it at the default zoom.
     */
    private void mapCameraMoveToCity(boolean animate) {
        if (city == null) return;
        mapCameraMoveToCity(animate, CameraUpdateFactory.newLatLngZoom(new LatLng(city.latLng.lat, city.latLng.lng), getResources().getInteger(R.integer.map_zoom_level_default)));
    }

    /**
     * Needs the map. Callers run after onMapReady or from handler codes that wait for the map.
     */
    private void mapCameraMoveToCity(boolean animate, CameraUpdate cameraUpdate) {
        if (animate) map.animateCamera(cameraUpdate);
        else map.moveCamera(cameraUpdate);
    }

    /**
     * Writes the stored reading time into the template, lays it out at its natural size and draws
     * it into a new ARGB bitmap for the marker icon.
     */
    private Bitmap getBitmapForLocationMarker() {
        ((TextView) ((ViewGroup) locationMarkerView).getChildAt(0)).setText(preferences.getString(getString(R.string.pref_key_location_time), ""));

        locationMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        locationMarkerView.layout(0, 0, locationMarkerView.getMeasuredWidth(), locationMarkerView.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(locationMarkerView.getMeasuredWidth(), locationMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        locationMarkerView.draw(canvas);
        return bitmap;
    }

    /**
     * Renders the shared vehicle template for one device: route type flag from the info code,
     * short name, feature indicators, a direction arrow while moving, the plate label when
     * toggled, and a tip in the route colour. Every field is set on each call because the template
     * is reused.
     */
    public Bitmap getBitmapForDeviceMarker(Route route, Device device) {
        if (route == null || device == null || deviceMarkerView == null) return null;

        ImageView routeTypeFlag = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(0);
        if (route.info.matches(".*\\{(1|4|5|6)\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_013);
        else if (route.info.matches(".*\\{3\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_014);
        else if (route.info.matches(".*\\{2\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_016);
        TextView shortNameTextView = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(1);
        shortNameTextView.setText(route.shortName);

        ImageView disabledView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(2);
        disabledView.setVisibility(device.disabled? View.VISIBLE : View.GONE);
        ImageView radView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(3);
        radView.setVisibility(device.rad? View.VISIBLE : View.GONE);
        ImageView snfIndicator = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(4);
        snfIndicator.setVisibility(device.snf? View.VISIBLE : View.GONE);
        ImageView bicIndicator = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(5);
        bicIndicator.setVisibility(device.bic? View.VISIBLE : View.GONE);

        ImageView ivDirection = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(7);
        // A device with speed 0 or less gets no arrow.
        if(device.speed > 0) {
            // Rotate the direction arrow by the device azimuth
            Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_017);
            Bitmap bitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas rotateCanvas = new Canvas(bitmap);
            // Rotates around the bitmap centre by azimuth degrees; positive angles turn clockwise.
            rotateCanvas.rotate(device.azimuth, rotateCanvas.getWidth()/2, rotateCanvas.getHeight()/2);
            rotateCanvas.drawBitmap(srcBitmap, 0, 0, null);
            ivDirection.setImageBitmap(bitmap);
            ivDirection.setVisibility(View.VISIBLE);
        }
        else ivDirection.setVisibility(View.GONE);

        View llAdditional = ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(1);
        TextView govNumber = (TextView) ((ViewGroup) llAdditional).getChildAt(0);
        govNumber.setText(device.govNumber);
        llAdditional.setVisibility(device.govNumberVisible? View.VISIBLE : View.GONE);

        TipBottomView tipBottom = (TipBottomView) ((ViewGroup) deviceMarkerView).getChildAt(1);
        tipBottom.setOutlineColor("#EEFFFFFF");
        // Same colour rule as the route lines, so the tip matches its route.
        tipBottom.setFillColor(Utilities.stringToColor(route.outLineColor, ROUTE_LINE_STROKE_ALPHA));

        deviceMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        deviceMarkerView.layout(0, 0, deviceMarkerView.getMeasuredWidth(), deviceMarkerView.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(deviceMarkerView.getMeasuredWidth(), deviceMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        deviceMarkerView.draw(canvas);
        return bitmap;
    }

    /**
     * Lock-free counter that hands out ids from 1 to 0x00FFFFFF and then wraps to 1, staying below
     * the range used for resource ids. compareAndSet retries if another thread took the value in
     * between.
     */
    private int generateViewId() {
        for (;;) {
            final int result = GENERATED_ID.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (GENERATED_ID.compareAndSet(result, newValue)) return result;
        }
    }

    // Picks the Russian text (first item) for the ru_RU locale, otherwise the second item
    private String toString(String[] array) {
        String result = "";
        if (array != null && array.length > 1) result = array[1];
        if (Utilities.getLocale(getResources().getConfiguration()).equals("ru_RU") && array != null && array.length > 0) result = array[0];
        return result;
    }

    /**
     * Consumes every long click and does nothing else.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * Provider changes are ignored here; onResume and the location button check the providers
     * themselves.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
