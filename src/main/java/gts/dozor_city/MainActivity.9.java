package gts.dozor_city;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener, OnMapReadyCallback, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, LocationListener {
    private static final AtomicInteger GENERATED_ID = new AtomicInteger(1);
    AdView adView;
    ImageView customAdView;
    public GoogleMap map;
    private SharedPreferences preferences;
    private View locationMarkerView;
    private View deviceMarkerView;
    private MapList<LatLng, RouteZonesGroup> routesZonesGroupsList;

    Timer adTimer;
    Timer bannerAdTimer;
    Boolean adIndicator;
    Boolean adExist;
    private JSONCity city;

    // Waits until the zone groups are loaded, then picks the one closest to the saved location
    public void getNearestStop() {
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!routesZonesGroupsList.isEmpty()) {
                    Integer i;
                    Double minDistance = 9.9999999E06;
                    Integer arrivalZoneGroup = 0;
                    Double dLat;
                    Double dLng;
                    // The coordinates are stored as strings, and a missing key counts as 0.0. A
                    // stored value that is not a number makes parseDouble throw.
                    Double fLat = Double.parseDouble(preferences.getString(MainActivity.this.getResources().getString(R.string.pref_key_location_lat), "0.0"));
                    Double fLng = Double.parseDouble(preferences.getString(MainActivity.this.getResources().getString(R.string.pref_key_location_lng), "0.0"));
                    for(i = 0; i < routesZonesGroupsList.size(); i++) {
                        // Max minus min gives the absolute difference in degrees. Squared
                        // distances keep the same order as true ones, so no square root is needed.
                        // For example, dLat 0.01 and dLng 0.02 give 0.0005.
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
                    // Polling repeats every second for as long as the list stays empty.
                    h.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    public void getAds(final String key) {
        Log.i("selectCity",key);
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        String apiUrl = "https://api.citybus.example/city/get_ads?city_id="+key+"&platform=and";
        StringRequest request = new StringRequest(Request.Method.GET, apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Log.i("selectCity",response);
                customAdView = findViewById(R.id.customAdView);
                final AdView adView = findViewById(R.id.adView);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // Comparing through toString matches both a numeric 1 and a string "1" in the
                    // JSON.
                    if (responseObj.get("mode").toString().equals("1")) {
                        adView.setVisibility(View.GONE);
                        customAdView.setVisibility(View.VISIBLE);
                        final JSONArray banners = responseObj.getJSONArray("banners");
                        Integer bannerDelay = 5000;
                        if(banners.length() > 0) {
                            JSONObject firstBanner = banners.getJSONObject(0);
                            // The interval is given in seconds and applies to every banner; 7
                            // becomes 7000 ms. Timer.schedule rejects a period of zero or less, so
                            // it must be at least 1.
                            bannerDelay = firstBanner.getInt("interval") * 1000;
                        }
                        // Cancelling the earlier timer first keeps repeated calls from stacking
                        // several rotations on the same view.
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
                                        // Each tick picks a banner at random, so the same banner
                                        // can show twice in a row.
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
                                                        // request code 1, so returning from either clears
                                                        // adIndicator in onActivityResult.
                                                        adIndicator = true;
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                                                        startActivityForResult(intent, 1);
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
                        // This fires only once, 3 s after a mode 1 response. Cancelling any
                        // earlier timer first avoids a second full-screen ad being queued.
                        adTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                displayFullscreenAd();
                            }
                        }, 3 * 1000);
                    }
                    else if (responseObj.get("mode").toString().equals("2")){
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
                        // Any mode other than 1 or 2 hides both ad views.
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
        requestQueue.add(request);
    }
    void displayFullscreenAd() {
        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // city must already be set here, because this runs from adTimer after a mode 1 response.
        String apiUrl = "https://api.citybus.example/city/get_ads?city_id="+city.getId()+"&platform=and";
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
                    // The interval comes in seconds and is passed on in milliseconds; 10 becomes
                    // 10000.
                    Integer adInterval = fullscreenAd.getInt("interval") * 1000;
                    Log.i("adTimer","willOpen");
                    adIndicator = true;
                    Intent intent = new Intent(getApplicationContext(), AdsActivity.class);
                    intent.putExtra("image",adImage);
                    intent.putExtra("link",adLink);
                    intent.putExtra("interval", adInterval);
                    startActivityForResult(intent,1);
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
        requestQueue.add(request);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1 belongs to the ad screens; other results are ignored.
        if (requestCode == 1) {
            adIndicator = false;
            Log.i("adIndicator onResult", String.valueOf(adIndicator));
        }
    }

    public void mapCameraMoveToCity() {
        mapCameraMoveToCity(false);
    }

    private void mapCameraMoveToCity(boolean animate) {
        // This does nothing until a city is chosen.
        if (city == null) return;
        mapCameraMoveToCity(animate, CameraUpdateFactory.newLatLngZoom(new LatLng(city.latLng.lat, city.latLng.lng), getResources().getInteger(R.integer.map_zoom_level_default)));
    }

    private void mapCameraMoveToCity(boolean animate, CameraUpdate cameraUpdate) {
        // map must already be set by the time this runs, or the call fails.
        if (animate) map.animateCamera(cameraUpdate);
        else map.moveCamera(cameraUpdate);
    }

    private Bitmap getBitmapForLocationMarker() {
        ((TextView) ((ViewGroup) locationMarkerView).getChildAt(0)).setText(preferences.getString(getString(R.string.pref_key_location_time), ""));

        // The view is detached, so it must be measured and laid out here before it can be drawn
        // into the bitmap.
        locationMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        locationMarkerView.layout(0, 0, locationMarkerView.getMeasuredWidth(), locationMarkerView.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(locationMarkerView.getMeasuredWidth(), locationMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        locationMarkerView.draw(canvas);
        return bitmap;
    }

    public Bitmap getBitmapForDeviceMarker(Route route, Device device) {
        if (route == null || device == null || deviceMarkerView == null) return null;

        // Every marker is drawn from this one shared view, so each field below is set again on
        // every call. Otherwise a flag from the previous device would leak into this bitmap. The
        // child indices (0 to 5 and 7 under child 0 of child 0, and 0 and 1 of the root) must
        // match the layout.
        ImageView routeTypeFlag = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The first matching tag wins. If route.info has none of {1} to {6}, the flag keeps
        // whatever image the previous call set.
        if (route.info.matches(".*\\{(1|4|5|6)\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_013);
        else if (route.info.matches(".*\\{3\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_014);
        else if (route.info.matches(".*\\{2\\}.*")) routeTypeFlag.setImageResource(R.drawable.img_016);
        TextView shortNameTextView = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(1);
        shortNameTextView.setText(route.shortName);

        ImageView snfView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(2);
        snfView.setVisibility(device.disabled? View.VISIBLE : View.GONE);
        ImageView radView = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(3);
        radView.setVisibility(device.rad? View.VISIBLE : View.GONE);
        ImageView snfIndicator = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(4);
        snfIndicator.setVisibility(device.snf? View.VISIBLE : View.GONE);
        ImageView bicIndicator = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(5);
        bicIndicator.setVisibility(device.bic? View.VISIBLE : View.GONE);

        ImageView ivDirection = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) deviceMarkerView).getChildAt(0)).getChildAt(0)).getChildAt(7);
        // A stopped device has no meaningful heading, so the arrow is hidden when speed is zero or
        // less.
        if(device.speed > 0) {
            // Rotate the direction arrow by the device azimuth
            Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_017);
            Bitmap bitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas rotateCanvas = new Canvas(bitmap);
            // The rotation pivots on the bitmap centre, so the arrow turns in place. For example,
            // an azimuth of 90 points it a quarter turn clockwise.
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
        tipBottom.setFillColor(Utilities.stringToColor(route.outLineColor, "B2"));

        // The view is never attached to a window, so it has to be measured and laid out by hand
        // before draw, or it would have zero size. UNSPECIFIED lets it take its natural size.
        deviceMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        deviceMarkerView.layout(0, 0, deviceMarkerView.getMeasuredWidth(), deviceMarkerView.getMeasuredHeight());
        final Bitmap bitmap = Bitmap.createBitmap(deviceMarkerView.getMeasuredWidth(), deviceMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        deviceMarkerView.draw(canvas);
        return bitmap;
    }

    /**
     * Hands out view ids from 1 up to 0x00FFFFFF and then wraps back to 1, so the top byte of a
     * generated id is always zero and never 0. If another thread moves the counter between get and
     * compareAndSet, the loop retries. The value returned is the one before the increment: a
     * counter at 0x00FFFFFF returns 0x00FFFFFF and leaves 1 for the next call.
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
        // A null or empty array yields "". A one-item array yields "" outside ru_RU.
        if (array != null && array.length > 1) result = array[1];
        if (Utilities.getLocale(getResources().getConfiguration()).equals("ru_RU") && array != null && array.length > 0) result = array[0];
        return result;
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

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
