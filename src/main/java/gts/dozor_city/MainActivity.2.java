package gts.dozor_city;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener,
                                                      OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
                                                      GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
                                                      LocationListener {
    private final static SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    private SharedPreferences preferences;
    private int mode;

    private View topMenuCity;
    private View topMenuRoute;
    private View topMenuSelectCity;
    private View cityLoaderView;
    private View cityMapMenuLabel;
    private View cityMapMenu0;
    private View cityMapMenu00;
    private View cityMapMenu01;
    private View cityMapMenu02;
    private View cityMapMenu03;
    private View cityMapMenu04;
    private View cityMapMenu05;
    private View cityRoutes0View;
    private View cityRoutes1View;
    private View cityRoutes2View;
    private View cityRoutes3View;
    private View cityRoutes4View;
    private View cityRoutes5View;
    private View cityRoutes0ViewCloseButton;
    private View cityRoutes1ViewCloseButton;
    private View cityRoutes2ViewCloseButton;
    private View cityRoutes3ViewCloseButton;
    private View cityRoutes4ViewCloseButton;
    private View cityRoutes5ViewCloseButton;
    private View cityMapMenu1;
    private View cityLocationBtn;
    private View cityLocationLoaderView;
    private View cityRouteZonesView;
    private View cityRouteZonesViewCloseButton;
    private View cityMarkersView;
    private View cityMarkersViewCloseButton;
    private View cityMarkersShowButton;
    private View arrivalView;
    private View arrivalViewCloseButton;

    private boolean msgViewForCityMapMenu0DoShow;
    private boolean msgViewForCityMapMenu10DoShow;
    private boolean msgViewForCityMapMenu11DoShow;
    private boolean msgViewForArrival0DoShow;
    private boolean msgViewForArrival1DoShow;
    private View msgViewForSelectCity;
    private View msgViewForCityMapMenu0;
    private View msgViewForCityMapMenu10;
    private View msgViewForCityMapMenu11;
    private View msgViewForArrival00;
    private View msgViewForArrival01;
    private View msgViewForArrival1;
    private View msgConnectErrorView;

    private int zoomLevelForRouteZonesGroups;



    private AlertDialog locationSettingDialog;
    /**
     * The dialog is built lazily and kept until onResume clears it. Its existence is what onResume
     * uses to decide whether to retry location.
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


    private List<JSONCity> citiesList;
    private JSONCity city;
    private HashDoubleList<View> selectCitiesViewRowsList;
    private AlertDialog selectCityDialog;
    /**
     * The dialog is built once from citiesList as it is at that moment. Cities loaded later will
     * not appear unless selectCityDialog is reset to null. The row map is cleared first so it
     * holds only rows of the dialog being built.
     */
    private AlertDialog getSelectCityDialog() {
        if (selectCityDialog == null) {
            selectCitiesViewRowsList.clear();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.title_select_city);
            View listView = getLayoutInflater().inflate(R.layout.select_city, null);
            if (!citiesList.isEmpty()) {
                // This expects select_city to be a RelativeLayout whose first child is a
                // ScrollView wrapping a TableLayout.
                TableLayout table = (TableLayout) ((ScrollView) ((RelativeLayout) listView).getChildAt(0)).getChildAt(0);
                for (int i = 0; i < citiesList.size(); i++) {
                    JSONCity city = citiesList.get(i);
                    View view = getLayoutInflater().inflate(R.layout.select_city_row, null);
                    view.setId(generateViewId());
                    // Each row is keyed by its generated view id and by its index in citiesList.
                    // This lets a click be mapped back to a city index.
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
     * This saves the visibility of the six route panels under their preference keys. The panels
     * exist only when mode is 0, so calling this in another mode fails on null views.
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
     * This acts only if the zones panel is open. Closing it also hides both arrival hints and
     * offers the next map-menu hint.
     */
    private void hideCityRouteZonesView() {
        if (cityRouteZonesView.getVisibility() == View.VISIBLE) {
            cityRouteZonesView.setVisibility(View.GONE);
            if (msgViewForArrival00.getVisibility() == View.VISIBLE) msgViewForArrival00.setVisibility(View.GONE);
            if (msgViewForArrival01.getVisibility() == View.VISIBLE) msgViewForArrival01.setVisibility(View.GONE);
            showMsgViewForCityMapMenu11();
        }
    }

    private HTTPHelper httpHelper;
    private Handler handlerForRunnable;
    private MapFragment mapFragment;
    public GoogleMap map;
    private boolean cityMarkersShow;
    private LocationManager locationManager;
    private Circle locationCircle;
    private Marker locationMarker;

    private int msgCounter;

    private long runLastTime;
    Boolean oncreate,adIndicator;
    /**
     * Which views get bound depends on mode. The route panels, location button and zones panel are
     * looked up only when mode is 0. The markers, arrival, hint and map views are always bound.
     */
    private void initializeGUIElements() {
        Log.d("gts.dozor_city", "initializeGUIElements");

        if ((topMenuCity = findViewById(R.id.topMenuCity)) != null) {
            topMenuCity.setOnClickListener(this);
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
            // The city image is set only when a city with a drawable is already selected.
            // Otherwise the layout's default image stays.
            if (city != null && city.drawable != null) {
                ((ImageView) topMenuSelectCity).setImageDrawable(city.drawable);
            }
        }
        topMenuSelectCity.setOnClickListener(this);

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
        // The show button is the first child of the second child of the markers panel's first
        // child. Its own first child is the icon toggled by cityMarkersShow.
        cityMarkersShowButton = ((ViewGroup) ((ViewGroup) cityMarkersView).getChildAt(0))
                                    .getChildAt(1);
        cityMarkersShowButton = ((ViewGroup) cityMarkersShowButton).getChildAt(0);
        cityMarkersShowButton.setOnClickListener(this);
        ((ImageView) ((ViewGroup) cityMarkersShowButton).getChildAt(0))
                .setImageResource(cityMarkersShow ? R.drawable.img_040 : R.drawable.img_039);
        initializeCityMarkersMenu();
        initializeCityMarkersOnMap();

        arrivalView = findViewById(R.id.arrivalView);
        arrivalView.setOnClickListener(this);
        arrivalViewCloseButton = findViewById(R.id.arrivalViewCloseButton);
        arrivalViewCloseButton.setOnClickListener(this);

        msgViewForSelectCity = findViewById(R.id.msgViewForSelectCity);
        showMsgViewForSelectCity();
        msgViewForCityMapMenu0 = findViewById(R.id.msgViewForCityMapMenu0);
        msgViewForCityMapMenu10 = findViewById(R.id.msgViewForCityMapMenu10);
        msgViewForCityMapMenu11 = findViewById(R.id.msgViewForCityMapMenu11);
        msgViewForArrival00 = findViewById(R.id.msgViewForArrival00);
        msgViewForArrival01 = findViewById(R.id.msgViewForArrival01);
        msgViewForArrival1 = findViewById(R.id.msgViewForArrival1);
        msgConnectErrorView = findViewById(R.id.msgConnectError);

        // The map is created asynchronously. map stays null until onMapReady, and any code using
        // it before then fails.
        mapFragment = MapFragment.newInstance(new GoogleMapOptions().zoomControlsEnabled(true).compassEnabled(true).rotateGesturesEnabled(true));
        mapFragment.getMapAsync(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.mapFrame, mapFragment);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        httpHelper.onResume();
        SharedPreferences.Editor editor = preferences.edit();
        runLastTime = preferences.getLong(getString(R.string.pref_key_run_last_time), 0L);
        // Both windows are measured from the previous resume. The week window is 1000 * 60 * 60 *
        // 24 * 7 = 604,800,000 ms, and passing it resets msgCounter. On a first run runLastTime
        // defaults to 0, so both windows count as passed.
        if (System.currentTimeMillis() - runLastTime > 1000L * 60 * 60 * 24 * 7) {
            msgCounter = 0;
        }
        // Hints can come back at most once per 24 h (86,400,000 ms).
        if (System.currentTimeMillis() - runLastTime > 1000L * 60 * 60 * 24) {
            // Hints are re-armed only while msgCounter is below 3. Once msgCounter is nonzero,
            // they are re-armed only if the arrival-1 flag has been cleared.
            if (msgCounter < 3 && !(msgCounter != 0 && msgViewForArrival1DoShow)) {
                msgViewForCityMapMenu0DoShow = true;
                msgViewForCityMapMenu10DoShow = true;
                msgViewForCityMapMenu11DoShow = true;
                msgViewForArrival0DoShow = true;
                msgViewForArrival1DoShow = true;
                showMsgViewForCityMapMenu0();
                showMsgViewForCityMapMenu10();
                showMsgViewForCityMapMenu11();
                showMsgViewForArrival0();
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), false);
                editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), false);
            }
        }
        // The timestamp is written after both comparisons, so the next resume measures its windows
        // from this one.
        editor.putLong(getString(R.string.pref_key_run_last_time), System.currentTimeMillis());
        editor.apply();
        // Any earlier registration is dropped first, so a restart below cannot register this
        // listener twice.
        locationManager.removeUpdates(this);
        // A non-null dialog means it was shown, possibly sending the user to settings. It is
        // cleared so the next call builds a fresh one. Location is restarted only if a GPS or
        // network provider is now enabled.
        if (locationSettingDialog != null) {
            locationSettingDialog = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                startLocation();
            }
        }
        Log.i("7777",String.valueOf(oncreate));
        checkQRCode();

    }

    /**
     * This acts only when the activity was started with intent data. It runs the same path as a
     * tap on the location button and then looks for the nearest stop after 5000 ms. Because it
     * runs on every resume, the delayed lookup repeats while that intent is kept.
     */
    void checkQRCode() {
        if (getIntent().getData() != null) {
            onClick(cityLocationBtn);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    // citiesList may still be empty after the delay. In that case the lookup is
                    // skipped and only logged.
                    if (!citiesList.isEmpty())
                      getNearestStop();
                    else Log.i("REQUEST","empty");
                }
            }, 5000);


        }
    }

    @Override
    protected void onPause() {
        // httpHelper is paused before super.onPause, and it is resumed in onResume after
        // super.onResume.
        httpHelper.onPause();
        super.onPause();
        Log.i("7777","onPause");

        // oncreate is true only after onConfigurationChanged, so a rotation or similar change
        // never ends the app here.
        if (oncreate.equals(false)) {
            // Outside a configuration change the app is ended on pause unless adIndicator is set
            Log.i("adIndicator: ",String.valueOf(adIndicator));
            // Unless adIndicator is set, pausing outside a configuration change closes every
            // activity of this task and then kills the process.
            if (adIndicator.equals(false)) {
                finishAffinity();
                System.exit(0);
            }
        }
        // Clearing the flag spares only the first pause after a configuration change. Later pauses
        // go through the exit check again.
        oncreate=false;

    }

    @Override
    protected void onDestroy() {
        Log.i("7777","onDestroy");
        // The helper is stopped and dropped, so a second call to onDestroy does nothing.
        if (httpHelper != null) {
            httpHelper.stop();
            httpHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.i("7777","config changed");
        super.onConfigurationChanged(newConfig);
        // This flag is read by the next onPause, which then skips finishAffinity and System.exit.
        oncreate = true;
    }



    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            double accuracy = location.getAccuracy();
            SharedPreferences.Editor editor = preferences.edit();
            // Coordinates and accuracy are stored as strings, so readers must parse them back to
            // numbers.
            editor.putString(getString(R.string.pref_key_location_lat), String.valueOf(location.getLatitude()));
            editor.putString(getString(R.string.pref_key_location_lng), String.valueOf(location.getLongitude()));
            editor.putString(getString(R.string.pref_key_location_acc), String.valueOf(accuracy));
            // SimpleDateFormat is not thread-safe. This shared instance relies on location
            // callbacks arriving on the main looper. The time is formatted in the device's default
            // time zone.
            editor.putString(getString(R.string.pref_key_location_time), DATETIME_FORMAT.format(new Date(location.getTime())));
            editor.apply();

            LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            JSONCity nearestCity = null;
            float minDistance = 0.0f;
            if (!citiesList.isEmpty()) {
                for (JSONCity city : citiesList) {
                    float[] distance = new float[1];
                    Location.distanceBetween(locationLatLng.latitude, locationLatLng.longitude,
                            city.latLng.lat, city.latLng.lng, distance);
                    // Cities more than 15,000 m from the fix are never picked, so nearestCity
                    // stays null when none is that close.
                    if (distance[0] > 15000.0f) continue;
                    // A minDistance of 0 means no candidate has been found yet. With >=, ties keep
                    // the city that comes earlier in citiesList.
                    if (minDistance > 0.0f && distance[0] >= minDistance) continue;
                    minDistance = distance[0];
                    nearestCity = city;
                }
                if (nearestCity != null) {
                    // selectCity runs only when the nearest city differs from the current one, so
                    // repeated fixes inside one city do not reselect it.
                    if (this.city == null || !this.city.equals(nearestCity)) {
                        selectCity(citiesList.indexOf(nearestCity));
                    }
                }
            }
            // The camera moves to the fix even when no city was within range. This needs map to be
            // set already by onMapReady.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, zoomLevelForRouteZonesGroups));
            // An accuracy of 0 means the fix carries no accuracy, so no circle is drawn.
            if (accuracy > 0.0d) {
                locationCircle = map.addCircle(new CircleOptions()
                        .center(locationLatLng)
                        .fillColor(0x1E7F67AD)
                        .strokeWidth(0.0f)
                        .radius(accuracy)
                        .visible(true));
            }
            locationMarker = map.addMarker(new MarkerOptions().position(locationLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(getBitmapForLocationMarker()))
                    .anchor(0.5f, 1.0f)
                    .visible(true));
            // Only one fix is taken per request. A fix from the network provider is followed by a
            // single GPS request, if GPS is on, for a finer position. The 0 ms and 0 m settings
            // make the first GPS fix arrive as soon as it can.
            locationManager.removeUpdates(this);
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this);
            }
        }

        // The loader is hidden and the button restored even for a null location, so the UI never
        // stays stuck in loading.
        cityLocationLoaderView.setVisibility(View.GONE);
        cityLocationBtn.setVisibility(View.VISIBLE);
    }

}
