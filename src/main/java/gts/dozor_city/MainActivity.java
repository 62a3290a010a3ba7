package gts.dozor_city;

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

/**
 * Main map screen of the app.
 */
public class MainActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener,
        OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        LocationListener {

    public  static final int         AD_REQUEST                    = 1;

    private static final String      LOG_TAG                       = "gts.dozor_city";

    private static final int         REQUEST_CODE_LOCATION_PERMISSION = 1000;

    private static final int         CITY_ROUTE_ITEM_ID         = 1000000000;

    private static final float       ROUTE_LINE_WIDTH           = 6;

    /**
     * Hex B2 is 178 of 255, about 70% opacity.
     */
    private static final String      ROUTE_LINE_STROKE_ALPHA    = "B2";

    private static final SimpleDateFormat DATETIME_FORMAT       = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static final AtomicInteger GENERATED_ID             = new AtomicInteger(1);

    Timer                            adTimer;
    Timer                            bannerAdTimer;
    AdView                           adView;
    ImageView                        customAdView;

    private MapFragment              mapFragment;
    public  GoogleMap                map;
    private Handler                  handlerForHttpHelper;
    private Handler                  handlerForRunnable;

    private LocationManager          locationManager;
    private Marker                   locationMarker;
    private Circle                   locationCircle;
    private View                     locationMarkerView;
    private View                     deviceMarkerView;
    private AlertDialog              locationSettingDialog = null;

    private long                     runLastTime;

    private JSONCity                 city;

    private List<JSONCity>           citiesList                    = new ArrayList<>();
    private HashDoubleList<View>     selectCitiesViewRowsList      = new HashDoubleList<>();
    private View                     cityLoaderView;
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

    private HashDoubleList<View>     cityMarkersMenuItemsList      = new HashDoubleList<>();

    private HashDoubleList<View>     cityMarkersRowsList           = new HashDoubleList<>();
    private View                     cityMarkersView;
    private View                     cityMarkersViewCloseButton;
    private View                     cityMarkersShowButton;
    private boolean                  cityMarkersShow;
    private int                      cityMarkersId                 = -1;

    public  HashList<Route>          routesList                    = new HashList<>();
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList = new MapList<>();
    private HashList<Device>         routesDevicesOldList          = new HashList<>();
    private HashList<Device>         routesDevicesList             = new HashList<>();

    private RouteZonesGroup          routeZonesGroupArrival;

    private HashDoubleList<View>     cityRoutesViewItemsList       = new HashDoubleList<>();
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

    private HashDoubleList<View>     cityMapMenu1ViewItemsList     = new HashDoubleList<>();
    private ImageView                viewForDragMapMenu1;
    private float[]                  dragStartXY;

    private HashDoubleList<View>     cityRouteZonesViewItemsList   = new HashDoubleList<>();
    private View                     cityRouteZonesView;
    private View                     cityRouteZonesViewCloseButton;
    private int                      cityRouteZonesRouteId;

    private View                     cityLocationBtn;
    private View                     cityLocationLoaderView;

    private View                     arrivalView;
    private View                     arrivalViewCloseButton;

    private int                      zoomLevelForRoutes;
    private int                      zoomLevelForRouteZonesGroups;
    private float                    zoomLevelForRouteDevices;
    private int                      routesSelectedMax;
    private int                      arrivalBodyItemsMin;
    private int                      arrivalBodyItemsMax;
    private int                      mode;

    private List<Integer>            routeIdsListSelected0         = new ArrayList<>();
    private List<Integer>            routeIdsListSelected1         = new ArrayList<>();

    private int                      densityDpi;

    private int                      msgCounter;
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
    private View                     msgConnectErrorView;

    private HTTPHelper               httpHelper;
    private SharedPreferences        preferences;
    private BroadcastReceiver        actionsReceiver;
    private RouteSearchEx            routeSearch;
    private boolean                  onSearchTab                   = false;
    Boolean oncreate = false;
    Boolean adExist = false;
    Boolean adIndicator = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Every drawable below is retargeted to this screen density.
        densityDpi = metrics.densityDpi;

        deviceMarkerView         = getLayoutInflater().inflate(R.layout.device_marker, null);
        locationMarkerView       = getLayoutInflater().inflate(R.layout.location_marker, null);

        locationManager          = (LocationManager) getSystemService(LOCATION_SERVICE);
        preferences              = getPreferences(MODE_PRIVATE);

        mode                     = preferences.getInt(getString(R.string.pref_key_mode), 0);

        String cityJson = null;
        // getString throws if the key holds a non-string value. The catch leaves cityJson null, so
        // no city is restored.
        try {
            cityJson = preferences.getString(getString(R.string.pref_key_city_selected), null);
        } catch (Exception ex) {
        }
        // Restore the saved city and its cached icons
        try {
            // A missing or empty string gives no city. A parse failure is swallowed by the outer
            // catch, and city keeps its prior value.
            city = cityJson == null || cityJson.isEmpty() ? null : new Gson().fromJson(cityJson, JSONCity.class);

            if (city != null) {
                Crashlytics.setString("city_id", city.id);

                // The city icon is stored as an xhigh (320 dpi) bitmap and scaled to the screen.
                // For example, a 64 px icon draws at 96 px on a 480 dpi display.
                File cityIconFile = new File(getFilesDir(), city.id + "_xdpi.png");
                if (cityIconFile.exists()) {
                    try (FileInputStream fis = new FileInputStream(cityIconFile)) {
                        // decodeStream returns null for an undecodable file. The next line then
                        // throws, the catch below logs it, and this icon stays unset.
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                        city.drawable = new BitmapDrawable(null, bitmap);
                        ((BitmapDrawable) city.drawable).setTargetDensity(densityDpi);
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getMessage(), ex);
                    }
                }

                if (city.markers != null && !city.markers.isEmpty()) {
                    for (int i = 0; i < city.markers.size(); i++) {
                        JSONMarkers marker = city.markers.get(i);
                        // The file index must match the marker's position in city.markers. If the
                        // list is reordered, the wrong icons are attached.
                        File        f      = new File(getFilesDir(), city.id + "_marker_" + i + ".png");
                        if (f.exists()) {
                            try (FileInputStream fis = new FileInputStream(f)) {
                                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                // Marker icons are stored at the default 160 dpi. A 32 px marker
                                // therefore draws at 96 px on a 480 dpi display.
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
        // Marker visibility is stored per city id. It defaults to shown, including when no city is
        // known.
        cityMarkersShow        = city == null ? true : preferences.getBoolean(getString(R.string.pref_key_city_markers_visible) + "_" + city.id, true);

        zoomLevelForRoutes           = getResources().getInteger(R.integer.map_zoom_level_for_routes);
        zoomLevelForRouteZonesGroups = getResources().getInteger(R.integer.map_zoom_level_for_route_zones_groups);
        // Unlike the other zoom levels, this one comes from preferences and falls back to 0.
        zoomLevelForRouteDevices     = preferences.getFloat(getString(R.string.pref_key_map_zoom_level_for_devices), 0);
        routesSelectedMax            = getResources().getInteger(R.integer.routes_selected_max);
        arrivalBodyItemsMin          = getResources().getInteger(R.integer.arrival_body_items_min);
        arrivalBodyItemsMax          = getResources().getInteger(R.integer.arrival_body_items_max);

        routeIdsListSelected0   = Utilities.stringToIntegerList(preferences.getString(getString(R.string.pref_key_route_ids_selected0), ""));
        routeIdsListSelected1   = Utilities.stringToIntegerList(preferences.getString(getString(R.string.pref_key_route_ids_selected1), ""));

        msgCounter                    = preferences.getInt(getString(R.string.pref_key_msg_counter), 0);
        // Each hint is shown while its stored flag is false, which is the default. Once the flag
        // is true, the hint stays hidden.
        msgViewForSelectCityDoShow    = !preferences.getBoolean(getString(R.string.pref_key_msg_for_select_city_visible), false);
        msgViewForCityMapMenu0DoShow  = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), false);
        msgViewForCityMapMenu10DoShow = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), false);
        msgViewForCityMapMenu11DoShow = !preferences.getBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), false);
        msgViewForArrival0DoShow      = !preferences.getBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), false);
        msgViewForArrival1DoShow      = !preferences.getBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), false);

        handlerForHttpHelper = new Handler() {

            @Override
            public void dispatchMessage(Message msg) {
                // Messages that arrive while httpHelper is null are dropped, not retried.
                if (httpHelper == null) {
                    return;
                }
                // Messages up to 100 need the map; retry them until it is ready
                if (map == null && msg.what <= 100) {
                    // The delayed retry carries only msg.what, so any msg.obj on the original
                    // message is not sent again. Negative codes such as -4 and -1 are also at most
                    // 100, so they wait for the map as well.
                    handlerForHttpHelper.sendEmptyMessageDelayed(msg.what, 500);
                    return;
                }

                // Handled before the code-4 and city checks, so it always shows the error view
                // once the map exists.
                if (msg.what == -4) {
                    msgConnectErrorView.setVisibility(View.VISIBLE);
                    return;
                }

                // Code 7 does not return. It continues through the city filter and the switch,
                // where nothing matches it.
                if (msg.what == 7) {
                    routeSearch.updateResults(msg.obj);
                }

                if (msg.what == 4) {
                    msgConnectErrorView.setVisibility(View.GONE);

                    citiesList    = httpHelper.getCitiesList();
                    selectCityDialog    = null;

                    // An empty cities list leaves the current city and map untouched.
                    if (!citiesList.isEmpty()) {
                        if (city == null) {
                            // With no saved city, the list entry equal to a JSONCity with id
                            // "zhytomyr" is chosen, or the first entry if there is none. The
                            // lookup depends on JSONCity.equals.
                            int index = citiesList.indexOf(new JSONCity("zhytomyr"));
                            selectCity(index >= 0 ? index : 0);
                            mapCameraMoveToCity(true);
                        } else {
                            int index = citiesList.indexOf(new JSONCity(city.id));
                            // Markers are removed while city still points at the old object, and
                            // only then is it swapped for the fresh list entry. Reversing these
                            // steps would leave the old city's markers on the map.
                            if (index >= 0) {
                                removeCityMarkersFromMap(city);
                                city = citiesList.get(index);
                                initializeCityMarkersMenu();
                                initializeCityMarkers(cityMarkersId);
                                initializeCityMarkersOnMap();
                            } else {
                                // The saved city is no longer in the list, so it is replaced by
                                // selectCity(-1).
                                selectCity(-1);
                            }
                        }
                    }
                    return;
                }
                // Drops results tagged with a JSONCity other than the current one, such as late
                // replies for a city the user has since left. Code 4 returns before this check, so
                // it is never filtered.
                if (msg.obj != null && msg.obj instanceof JSONCity && city != null && !msg.obj.equals(city)) {
                    return;
                }

                switch (msg.what) {
                    case 101: {
                        // These are whole seconds since data last arrived. Above 60 a notice
                        // appears: below 360 it shows whole minutes (150 s shows 2), and from 360
                        // on it shows the connection error text.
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
                    case 1:
                        msgConnectErrorView.setVisibility(View.GONE);
                        // Route data is drawn only in mode 0. In other modes the message only
                        // hides the error view.
                        if (mode == 0) {
                            initializeRoutes();
                            initializeRoutesZonesGroups();
                        }
                        break;
                    case 2:
                        msgConnectErrorView.setVisibility(View.GONE);
                        if (mode == 0) {
                            initializeRoutesDevices();
                        }
                        break;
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
        httpHelper = new HTTPHelper(getFilesDir(), handlerForHttpHelper) {
            @Override
            protected String getLocale() {
                return Utilities.getLocale(MainActivity.this.getResources().getConfiguration());
            }

            @Override
            protected BitmapDrawable getBitmapDrawable(Bitmap bitmap) {
                // A null bitmap yields null rather than an empty drawable.
                if (bitmap == null) {
                    return null;
                } else {
                    BitmapDrawable result = new BitmapDrawable(null, bitmap);
                    result.setTargetDensity(densityDpi);
                    return result;
                }
            }
        };
        // The helper gets the saved route ids and city before the layout is built, so its first
        // requests use the restored selection.
        httpHelper.setRouteIdsList(routeIdsListSelected0, false);
        httpHelper.setCity(city);
        // Must come before findViewById and initializeGUIElements, which need the inflated layout.
        setContentView(R.layout.city);
        adView = findViewById(R.id.adView);
        customAdView = findViewById(R.id.customAdView);
        initializeGUIElements();

        actionsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                // getLocale feeds the helper. After a locale change, the cities-list refresh time
                // is reset.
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

        routeSearch = new RouteSearchEx(this, httpHelper);
        RateApp rate = new RateApp(this);
        rate.showRateDialog();

        // Ads are requested only once a city is known.
        if (city != null) {
            getAds(city.getId());
        }

    }
}
