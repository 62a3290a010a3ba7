/*
 * Keeps a local copy of transit data from one web service in step with the server on two
 * background threads, and reports changes to a UI Handler through integer message codes. The
 * refresher thread waits up to a second between passes. It opens the session once, then reloads
 * the city list, the routes of the chosen city, the vehicles on the chosen routes and the arrivals
 * for the chosen zones, each on its own interval, and retries failed requests every 5 s. Most data
 * requests compare a server hash to skip unchanged replies, and most results are published by
 * swapping in a new collection that callers read through getters. A second thread, woken after
 * each city list reload, downloads city and marker icons and caches them as PNG files in filesDir.
 * Callers steer it with setCity, setRouteIdsList and setRoutesZonesIdsList, pause it with onPause
 * and onResume, and end both threads with stop.
 */
package gts.dozor_city;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import gts.dozor_city.search.ResponseRoutesSearch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Subclasses supply only the locale and the Bitmap-to-drawable conversion. Fields written by the
 * background threads are read by the getters from other threads without locking, so a reader must
 * allow for a list being replaced between two of its calls.
 */
public abstract class HTTPHelper
{
    private static final String LOG_TAG = "gts.dozor_city";
    /**
     * Applies to connecting only. Each attempt that fails with an exception waits TIMEOUT_FOR_TRAY
     * before the next one.
     */
    private static final int CONNECT_TIMEOUT = 60000;
    /**
     * Base of every request and image URL. The system property overrides the built-in default, and
     * the cookie domain is taken from its host.
     */
    private static final String URL_DOZOR_CITY = System.getProperty("gts.dozor_city.url", "https://buses.example");
    private static final String HTTP_USER_AGENT = "Mozilla/5.0";
    private static final String UUID = java.util.UUID.randomUUID().toString().toUpperCase();
    /**
     * 5 s serves two purposes: it is the pause between retries of a failed request, and it is the
     * short interval used while the city list is empty or no route hash has been received.
     */
    private static final int TIMEOUT_FOR_TRAY = 5000;
    /**
     * One hour between city list reloads once a non-empty list is held.
     */
    private static final int TIMEOUT_FOR_REFRESH_CITIES = 3600000;

    /**
     * Five minutes between route list requests once a non-zero route hash is held.
     */
    private static final int TIMEOUT_FOR_REFRESH_ROUTES = 300000;

    /**
     * Vehicle positions for the chosen routes are requested every 10 s while a city is set and
     * route ids are chosen.
     */
    private static final int TIMEOUT_FOR_REFRESH_ROUTES_DEVICES = 10000;

    /**
     * Arrivals for the chosen zones are requested every 10 s while a city is set and zone ids are
     * non-empty.
     */
    private static final int TIMEOUT_FOR_REFRESH_ROUTES_ARRIVAL = 10000;

    private static final int TIMEOUT_FOR_INITIALIZE_SESSION = 600000;

    /**
     * Sent for each failed attempt of a data or session request, but not for image downloads.
     * During an outage the handler therefore receives it roughly every 5 s plus the connect time.
     */
    public static final int MSG_CONNECT_EXCEPTION = 101;
    /**
     * START codes are negative and the matching END codes positive. A START is sent only while the
     * matching data is not loaded yet, so the UI can show a first-load indicator. Route messages
     * carry the JSONCity they were fetched for as obj.
     */
    public static final int MSG_REFRESH_CITIES_LIST_START = -4;
    public static final int MSG_REFRESH_CITIES_LIST_END = 4;
    public static final int MSG_REFRESH_ROUTES_LIST_START = -1;
    public static final int MSG_REFRESH_ROUTES_LIST_END = 1;
    public static final int MSG_REFRESH_ROUTES_DEVICES_LIST = 2;

    /**
     * Sent after an arrival change has been stored and after every vehicle batch for it has been
     * fetched, so both can be read together.
     */
    public static final int MSG_REFRESH_ROUTES_ARRIVAL = 3;
    /**
     * Its obj is the data field of the parsed search reply.
     */
    public static final int MSG_SEARCH_ROUTES_DONE = 7;

    /**
     * Monitor the refresher thread waits on between passes. The setters, onResume and stop notify
     * it, so the next pass starts without the one-second wait.
     */
    private Object lock = new Object();

    /**
     * Only refreshCitiesList assigns it, replacing it as a whole. It stays empty until the first
     * successful reply.
     */
    private List<JSONCity> citiesList = new ArrayList<>();

    /**
     * Текущий список маршруты для влияния на логику
     */
    private HashList<JSONRoute> routesList = new HashList<>();

    /**
     * City whose data is fetched; null stops route, vehicle and arrival requests. Each request
     * copies it first and repeats itself if it changed meanwhile. The route request also drops a
     * reply that belongs to the old city.
     */
    private JSONCity city;
    /**
     * Hash of the list in routesList. A value of 0 means nothing is loaded: the h parameter is
     * then left out, the START message is sent and polling shortens to 5 s.
     */
    private int routesHash;

    /**
     * Route ids whose vehicles are requested. Only setRouteIdsList changes it, in place, and an
     * empty list skips the vehicle request.
     */
    private List<Integer> routeIdsList = new ArrayList<>();

    /**
     * Vehicles per route id. A changed reply replaces it as a whole, but setRouteIdsList clears
     * the current object in place.
     */
    private HashList<JSONRouteDevices> routesDevicesList = new HashList<>();

    /**
     * The routesDevicesList object held just before the last replacement, so callers can compare
     * the previous vehicle snapshot with the current one.
     */
    private HashList<JSONRouteDevices> routesDevicesOldListForHelper = new HashList<>();

    /**
     * Hash of the last published vehicle reply. setRouteIdsList resets it to 0, so the next reply
     * with a non-zero hash is published even if it matches an older one.
     */
    private int routesDevicesHash;

        /**
         * Vehicles of the routes named in the current arrivals. Unlike the other lists it is
         * cleared and refilled in place, one batch at a time, on the refresher thread.
         */
        private HashList<JSONRouteDevices> routeArrivalDevices= new HashList<>();

    /**
     * Used verbatim as the p parameter of the arrival request; null or empty skips that request.
     */
    private String routesZoneIdsAlt;
    private JSONRoutesArrival routesArrival;
    /**
     * Hash of the last stored arrival reply; setRoutesZonesIdsList resets it to 0.
     */
    private int routesArrivalHash;

    private File filesDir;
    private URI uri;
    private CookieManager cookieManager;
    private Handler handler;
    /**
     * Each time field holds the moment, in ms, when the matching refresh call last returned. A
     * value of 0 forces a refresh on the next pass, because the time elapsed since 0 exceeds every
     * interval.
     */
    private long timeForRefreshCitiesList;
    private long timeForRefreshRoutesList;
    private long timeForRefreshRoutesDevicesList;
    private long timeForRefreshRoutesArrival;
    /**
     * While true, the refresher skips all requests but still wakes each second, and the icon
     * thread ignores its wake-ups.
     */
    private boolean pause;
    /**
     * Updated on every 200 reply to a data request, but not to image or session requests. It
     * starts at construction time, so the getter gives a usable value before the first reply.
     */
    private long timeForLastRecivedData = System.currentTimeMillis();

    /**
     * Zero until the session request has been made once; nothing in this class sets it back to 0.
     */
    private long timeForInitializeSession;

    /**
     * Each thread loops while its own field is non-null, so stop clears the fields to end the
     * loops.
     */
    private Thread refresherThread;
    private Thread initializerDrawableThread;

    /**
     * Starts both threads at once, so the first session and city requests can begin before the
     * caller uses the object. Messages reach handler from background threads, and the Handler
     * delivers them on its own looper.
     */
    public HTTPHelper(File filesDir, Handler handler)
    {
        this.filesDir = filesDir;
        this.handler = handler;

        {
            // Specify the trusted certs via the trustManager
            TrustManager[] trustManagers = new TrustManager[1];

            // Initialize trust manager factory with the default truststore
            try
            {
                // Looks for the first X509 trust manager of the platform default key store,
                // obtained through the null KeyStore argument. If the factory fails, the array
                // keeps its empty slot.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore)null);

                for (TrustManager trustManager : trustManagerFactory.getTrustManagers())
                {
                    if (trustManager instanceof X509TrustManager)
                    {
                        trustManagers[0] = (X509TrustManager)trustManager;
                        break;
                    }
                }
            }
            catch (NoSuchAlgorithmException e)
            {
            }
            catch (KeyStoreException e)
            {
            }

            // Install the default trust manager
            try
            {
                // Installs a context built on that manager as the process-wide default for
                // HttpsURLConnection, which affects every HTTPS request in the app, not just this
                // class. If an exception is thrown before the last step, the previous default
                // stays in place.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustManagers, new java.security.SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
            catch (Exception e)
            {
            }
        }

        refresherThread = new Thread() {
            public void run()
            {
                while (refresherThread != null)
                {
                    if (!pause)
                    {
                        // Runs once per helper, before any data request, and blocks this thread
                        // until the server answers.
                        if (timeForInitializeSession == 0)
                        {
                            initializeSession();
                            timeForInitializeSession = System.currentTimeMillis();
                        }

                        // Example: timeForRefreshCitiesList starts at 0, so on the first pass the
                        // time elapsed since 0 exceeds an hour and the cities load at once. If the
                        // reply leaves the list empty, the second clause tries again 5 s later
                        // instead of waiting an hour.
                        if (System.currentTimeMillis() - timeForRefreshCitiesList > TIMEOUT_FOR_REFRESH_CITIES ||
                            citiesList.isEmpty() && System.currentTimeMillis() - timeForRefreshCitiesList > TIMEOUT_FOR_TRAY)
                        {
                            refreshCitiesList();
                            timeForRefreshCitiesList = System.currentTimeMillis();
                            // The wake-up makes the icon thread download every city's icons again
                            // and rewrite the cached files, including icons that were just loaded
                            // from storage.
                            if (initializerDrawableThread != null)
                            {
                                synchronized (initializerDrawableThread)
                                {
                                    initializerDrawableThread.notify();
                                }
                            }
                        }
                        // Route, vehicle and arrival requests need both a loaded city list and a
                        // chosen city, so none goes out before the first city list arrives.
                        if (!citiesList.isEmpty() && city != null)
                        {
                            // routesHash stays 0 until a non-zero hash arrives, and setCity resets
                            // it. While it is 0 the routes are polled every 5 s; after that, every
                            // five minutes.
                            if (System.currentTimeMillis() - timeForRefreshRoutesList > TIMEOUT_FOR_REFRESH_ROUTES ||
                                routesHash == 0 && System.currentTimeMillis() - timeForRefreshRoutesList > TIMEOUT_FOR_TRAY)
                            {
                                refreshRoutesList();
                                timeForRefreshRoutesList = System.currentTimeMillis();
                            }
                            // Each refresh stamps its time only after it returns. Because the
                            // retry loops block, a slow or failing request delays every later
                            // refresh in the same pass.
                            if (System.currentTimeMillis() - timeForRefreshRoutesDevicesList > TIMEOUT_FOR_REFRESH_ROUTES_DEVICES)
                            {
                                refreshRoutesDevicesList();
                                timeForRefreshRoutesDevicesList = System.currentTimeMillis();
                            }
                            if (System.currentTimeMillis() - timeForRefreshRoutesArrival > TIMEOUT_FOR_REFRESH_ROUTES_ARRIVAL)
                            {
                                refreshRoutesArrivalList();
                                timeForRefreshRoutesArrival = System.currentTimeMillis();
                            }
                        }
                    }
                    // Waits at most one second. A notify on lock from a setter, from onResume or
                    // from stop ends the wait early.
                    try
                    {
                        synchronized (lock)
                        {
                            lock.wait(1000);
                        }
                    }
                    catch (InterruptedException e) {
                    }
                }
                Log.d(LOG_TAG, "HTTPHelper stoped");
            }
        };

        // Sleeps until notified, either by the refresher after a city reload or by stop. It then
        // reloads icons over HTTP for the current city list.
        initializerDrawableThread = new Thread()
        {
            public void run()
            {
                while (initializerDrawableThread != null)
                {
                    try
                    {
                        synchronized (initializerDrawableThread)
                        {
                            initializerDrawableThread.wait();
                        }
                    }
                    catch (InterruptedException e) {}

                    // stop clears the field before notifying, so a thread woken by stop exits here
                    // without downloading. While paused, a wake-up is skipped and no icons are
                    // reloaded until the next city reload.
                    if (initializerDrawableThread != null && !pause)
                    {
                        initializeDrawableCitiesFromHTTP();
                    }
                }
            }
        };

        // Installed as the JVM-wide default, so HttpURLConnection stores cookies from responses
        // and sends stored cookies, including the city cookie from addCookie, back with matching
        // requests.
        cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        try
        {
            // Serves as the cookie store key and gives the cookie domain. Its host must match the
            // host of the request URLs for the city cookie to be sent.
            uri = new URI(URL_DOZOR_CITY);
        }
        catch (URISyntaxException e)
        {
        }

        // Запускаем работу потоков
        refresherThread.start();
        initializerDrawableThread.start();

        Log.d(LOG_TAG, "HTTPHelper started");
    }

    /**
     * The notify starts the next pass right away instead of after the current wait of up to one
     * second.
     */
    public void onResume()
    {
        Log.d(LOG_TAG, "HTTPHelper resume");
        pause = false;
        synchronized (lock)
        {
            lock.notify();
        }
    }

    /**
     * Only sets the flag. A request already running, including its retry loop, continues until it
     * returns.
     */
    public void onPause()
    {
        Log.d(LOG_TAG, "HTTPHelper pause");
        pause = true;
    }

    public long getTimeForLastRecivedData()
    {
        return timeForLastRecivedData;
    }

    /**
     * Any HTTP reply ends the loop, including one other than 200. Only an exception retries, after
     * 5 s, with a MSG_CONNECT_EXCEPTION each time.
     */
    private void initializeSession()
    {
        Log.d(LOG_TAG, "initializeSession");

        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection httpURLConnection = null;

            try
            {
                URL url = new URL(URL_DOZOR_CITY);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    Log.d(LOG_TAG, "initializeSession OK");
                }
                break;
            }
            catch (Exception e)
            {
                handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Turns a decoded bitmap, whose density has already been set, into the drawable stored on a
     * city or marker.
     */
    protected abstract BitmapDrawable getBitmapDrawable(Bitmap bitmap);

    /**
     * Loads cached icons into the city and its markers and returns whether an HTTP download is
     * still needed. It returns false only when the city icon loaded and every non-null marker
     * loaded; a null city also gives false.
     */
    private boolean initializeDrawableCityFromInternalStorage(JSONCity city)
    {
        if (city == null)
        {
            return false;
        }

        // Восстанавливаем данные из внутреннего хранилища перед получением данных по HTTP-протоколу
        boolean initializeDrawableCityFromHTTP = true;
        // Cache names are <city id>_xdpi.png for the city icon and <city id>_marker_<index>.png
        // for markers, the same names the HTTP path writes.
        File cityIcon = new File(filesDir, city.id + "_xdpi.png");
        if (cityIcon.exists())
        {
            try
            {
                FileInputStream inputStream = new FileInputStream(cityIcon);
                try
                {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Marks the city icon as extra-high density, so Android scales it down on
                    // lower-density screens; marker icons below use the default density instead.
                    bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                    city.drawable = getBitmapDrawable(bitmap);
                }
                finally
                {
                    inputStream.close();
                }
                initializeDrawableCityFromHTTP = false;
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        // The loop bound comes from the markers field, while the elements are read through
        // getMarkers().
        if (!(city.markers == null || city.markers.isEmpty()))
        {
            for (int i = 0; i < city.markers.size(); i++)
            {
                JSONMarkers marker = city.getMarkers().get(i);
                if (marker != null)
                {
                    // The index in the markers list is part of the file name, so cached marker
                    // icons follow list order. If the server reorders markers, icons pair with the
                    // wrong entries until they are downloaded again.
                    File markerIcon = new File(filesDir, city.id + "_marker_" + i + ".png");
                    if (markerIcon.exists())
                    {
                        try
                        {
                            FileInputStream inputStream = new FileInputStream(markerIcon);
                            try
                            {
                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                                marker.drawable = getBitmapDrawable(bitmap);
                            }
                            finally
                            {
                                inputStream.close();
                            }
                        }
                        catch (Exception e)
                        {
                            initializeDrawableCityFromHTTP = true;
                            Log.e(LOG_TAG, e.getMessage(), e);
                        }
                    }
                    else
                    {
                        // A missing marker file forces a download of the whole city, even when the
                        // city icon loaded from storage.
                        initializeDrawableCityFromHTTP = true;
                    }
                }
            }
        }
        // Example: the city icon loads but the second of three markers has no file, so true is
        // returned and the caller downloads everything for that city.
        return initializeDrawableCityFromHTTP;
    }

    /**
     * Iterates whichever list object citiesList referred to when the loop began; a swap during the
     * loop does not affect it.
     */
    private void initializeDrawableCitiesFromHTTP()
    {
        for (JSONCity city : citiesList)
        {
            initializeDrawableCityFromHTTP(city);
        }
    }

    /**
     * Downloads the city icon, then each non-null marker icon, and stores every image it receives
     * both on the object and in filesDir. Each download can block in the retry loop of
     * getBytesFromHTTP until the server is reachable.
     */
    private void initializeDrawableCityFromHTTP(JSONCity city)
    {
        if (city == null)
        {
            return;
        }
        try
        {
            // Попытаемся обновить данные по HTTP-протоколу
            byte[] mapIcon = getBytesFromHTTP(new URL(URL_DOZOR_CITY + "/img/" + city.id + "_xdpi.png"));
            // getBytesFromHTTP returns null for a non-200 reply. A missing city icon therefore
            // leaves the current drawable and cached file untouched, and the markers are still
            // tried.
            if (mapIcon != null)
            {
                Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(mapIcon));
                bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
                city.drawable = getBitmapDrawable(bitmap);
                // Сохраняем данные во внутреннее хранилище после получения данных по HTTP-протоколу
                File cityIcon = new File(filesDir, city.id + "_xdpi.png");
                // Overwrites the cached file so storage holds the image now in memory.
                FileOutputStream outputStream = new FileOutputStream(cityIcon);
                try
                {
                    outputStream.write(mapIcon);
                }
                finally
                {
                    outputStream.close();
                }
            }
            // A city without markers is finished once its own icon is handled.
            if (city.markers == null || city.markers.isEmpty())
            {
                return;
            }
            for (int i = 0; i < city.markers.size(); i++)
            {
                JSONMarkers marker = city.getMarkers().get(i);
                if (marker != null)
                {
                    // Index i must match the storage path's index so the cache lookup finds this
                    // file later.
                    byte[] markerIcon = getBytesFromHTTP(new URL(URL_DOZOR_CITY + "/img/" + city.id + "_marker_" + i + ".png"));
                    if (markerIcon != null)
                    {
                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(markerIcon));
                        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                        marker.drawable = getBitmapDrawable(bitmap);
                        // Сохраняем данные во внутреннее хранилище после получения данных по HTTP-протоколу
                        File markerIconImg = new File(filesDir, city.id + "_marker_" + i + ".png");
                        FileOutputStream outputStream = new FileOutputStream(markerIconImg);
                        try
                        {
                            outputStream.write(markerIcon);
                        }
                        finally
                        {
                            outputStream.close();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failed decode or write, stops the remaining markers of this
            // city; the caller then continues with the next city.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Downloads the whole body. It returns null for a null URL and for a reply other than 200, such
     * as a missing image. Every other failure is logged and retried after 5 s.
     */
    private byte[] getBytesFromHTTP(URL url)
    {
        if (url == null)
        {
            return null;
        }
        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                conn.connect();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[1024];
                    int length;
                    // read returns -1 only at the end of the stream, so the loop copies 1 KB
                    // chunks until then.
                    while ((length = inputStream.read(buffer)) >= 0)
                    {
                        outputStream.write(buffer, 0, length);
                    }
                    // Returning inside try still runs finally, which closes both streams before
                    // the array reaches the caller.
                    return outputStream.toByteArray();
                }
                finally
                {
                    inputStream.close();
                    outputStream.close();
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Fetches the city list in the UI language and loads each city's icons before publishing.
     * Connection and parse errors retry every 5 s, while a non-200 reply leaves the list unchanged
     * and sends no END.
     */
    private void refreshCitiesList()
    {
        Log.d(LOG_TAG, "refreshCitiesList");
        List<JSONCity> citiesList = null;
        // START is sent only while no cities are held, so a routine hourly reload stays silent.
        if (this.citiesList.isEmpty())
        {
            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_CITIES_LIST_START));
        }
        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection httpURLConnection = null;
            try
            {
                // Example: a locale of "ru_RU" requests /ru/cities, and any other value, including
                // "ru" alone, requests /ua/cities.
                URL url = new URL(URL_DOZOR_CITY + "/" + (getLocale().equals("ru_RU") ? "ru" : "ua") + "/cities");
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                // Asks for a compressed body. The reply is unpacked only when the server marks it
                // with Content-Encoding gzip.
                httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    timeForLastRecivedData = System.currentTimeMillis();
                    Log.d(LOG_TAG, "refreshCitiesList OK");
                    InputStreamReader inputStreamReader = null;
                    if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip"))
                    {
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), StandardCharsets.UTF_8);
                    }
                    else
                    {
                        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try
                    {
                        String inputString;
                        // Lines are joined without separators. JSON allows no raw line breaks
                        // inside strings, so dropping them between tokens does not change the
                        // parsed result.
                        while ((inputString = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(inputString);
                        }
                    }
                    catch (EOFException e) {
                        bufferedReader.close();
                        // Returns without touching the list or sending END. The caller still
                        // stamps the refresh time, so the next attempt follows the normal
                        // interval, or 5 s if no cities are loaded yet.
                        return;
                    }
                    bufferedReader.close();

                    // A body that is not valid JSON for a list of cities throws, which is caught
                    // below, reported as MSG_CONNECT_EXCEPTION and retried after 5 s.
                    citiesList = new Gson().fromJson(stringBuilder.toString(), new TypeToken<List<JSONCity>>(){}.getType());
                    // Icons are loaded for every new list before it is published, so the screen
                    // never rebuilds a city's layers from city objects that have no icons yet.
                    if (citiesList != null && !citiesList.isEmpty())
                    {
                        for (JSONCity city : citiesList)
                        {
                            // Cities whose icons all come from storage skip the network here; the
                            // rest are downloaded before the list is published.
                            if (initializeDrawableCityFromInternalStorage(city))
                            {
                                initializeDrawableCityFromHTTP(city);
                            }
                        }
                    }
                    // The list is replaced as a whole, so callers holding the previous list keep a
                    // consistent old copy. An empty body gives no list and counts as an empty one.
                    this.citiesList = citiesList != null ? citiesList : new ArrayList<JSONCity>();
                    handler.sendMessage(handler.obtainMessage(MSG_REFRESH_CITIES_LIST_END));
                }
                // Any reply that did not throw ends the loop, including a non-200 status.
                break;
            }
            catch (Exception e)
            {
                handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
    }

    /**
     * Zero makes the next pass reload the cities, usually within a second.
     */
    public void resetTimeForRefreshCitiesList()
    {
        timeForRefreshCitiesList = 0;
    }

    /**
     * Fetches the route list of the chosen city. The server's hash decides whether the body is
     * parsed, and a reply for a city that is no longer chosen is discarded.
     */
    private void refreshRoutesList()
    {
        JSONCity cityLocal = city;
        // The request URL carries no city, so this cookie is the only city value sent with it; it
        // is refreshed on every call in case the store changed.
        addCookie("gts.web.city", cityLocal != null ? cityLocal.id : "");
        if (cityLocal == null)
        {
            return;
        }

        Log.d(LOG_TAG, "refreshRoutesList");
        if (routesHash == 0)
        {
            // Only the first load of a city sends START, because setCity resets routesHash to 0.
            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ROUTES_LIST_START, cityLocal));
        }

        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection httpURLConnection = null;
            try
            {
                // Example: with routesHash 0 the URL ends in /data?t=1; after a reply with hash
                // 12345 it ends in /data?t=1&h=12345.
                URL url = new URL(URL_DOZOR_CITY + "/data?t=1" + (routesHash != 0 ? "&h=" + routesHash : ""));
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    timeForLastRecivedData = System.currentTimeMillis();
                    Log.d(LOG_TAG, "refreshRoutesList OK");
                    InputStreamReader inputStreamReader = null;
                    if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip"))
                    {
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), StandardCharsets.UTF_8);
                    }
                    else
                    {
                        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try
                    {
                        String inputString;
                        while ((inputString = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(inputString);
                        }
                    }
                    catch (EOFException e) {
                        break;
                    }
                    bufferedReader.close();
                    // The body is parsed once for the hash alone; the full route data is parsed
                    // only when the hash differs.
                    ResponseTHash responseTHash = new Gson().fromJson(stringBuilder.toString(), ResponseTHash.class);
                    // If setCity ran during the request, the reply belongs to the old city, so it
                    // is neither stored nor announced.
                    if (city != null && cityLocal.equals(city))
                    {
                        // Example: routesHash 12345 and a reply hash of 12345 change nothing. A
                        // reply hash of 777 stores 777, builds a new list keyed by route id, swaps
                        // it in and sends END.
                        if (responseTHash.hash != routesHash)
                        {
                            routesHash = responseTHash.hash;
                            ResponseT1Data responseT1Data = new Gson().fromJson(stringBuilder.toString(), ResponseT1Data.class);
                            HashList<JSONRoute> routesList = new HashList<>();
                            if (responseT1Data.data != null && !responseT1Data.data.isEmpty())
                            {
                                for (JSONRoute route : responseT1Data.data)
                                {
                                    routesList.put(route.id, route);
                                }
                            }
                            this.routesList = routesList;
                            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ROUTES_LIST_END, cityLocal));
                        }
                        else
                        {
                            // A reply hash of 0 matching a routesHash of 0 still sends END, so a
                            // first-load indicator started by START is closed even when no hash is
                            // given.
                            if (responseTHash.hash == 0)
                            {
                                handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ROUTES_LIST_END, cityLocal));
                            }
                        }
                    }
                }
                break;
            }
            catch (Exception e)
            {
                handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
        // When the city changed during the request, the request is repeated at once for the new
        // city instead of waiting for the next pass.
        if (city != null && !cityLocal.equals(city))
        {
            refreshRoutesList();
        }
    }
    /**
     * Runs once on the calling thread with no retry, so it must not be called on the main thread,
     * where Android rejects network access. The result is posted as MSG_SEARCH_ROUTES_DONE, an
     * empty one too, so the search can say nothing was found.
     */
    public void performSearch(JSONLatLng searchA, JSONLatLng searchB, String searchString)
    {
        //устанавливаем соединение
        HttpURLConnection httpURLConnection = null;
        try {
            // The p parameter is made of point A, point B and the search text, joined by commas.
            URL url = new URL(URL_DOZOR_CITY + "/data?t=4&p="+
                    searchA.toString()+","+searchB.toString()+","+searchString);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
           // A non-200 reply ends the call silently, with no message and no retry.
           if (responseCode == HttpURLConnection.HTTP_OK) {
                timeForLastRecivedData = System.currentTimeMillis();
                InputStreamReader inputStreamReader = null;
                if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip")) {
                    inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()),
                            StandardCharsets.UTF_8);
                } else {
                    inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                }
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                try {
                    String inputString;
                    while ((inputString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(inputString);
                    }
                } catch (EOFException e) {
                    return;
                }
                bufferedReader.close();

                ResponseRoutesSearch responseRoutesSearchData = new Gson().fromJson(stringBuilder.toString(), ResponseRoutesSearch.class);
                // A reply whose data field is null posts nothing.
                if (responseRoutesSearchData.data != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_SEARCH_ROUTES_DONE, responseRoutesSearchData.data));
                }
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }
    /**
     * Fetches vehicles for the chosen route ids. Every reply is compared with routesDevicesHash
     * locally, because this request sends no hash to the server.
     */
    private void refreshRoutesDevicesList()
    {
        if (routeIdsList.isEmpty())
        {
            return;
        }

        JSONCity cityLocal = city;
        if (cityLocal == null)
        {
            return;
        }

        Log.d(LOG_TAG, "refreshRoutesDevicesList");
        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection httpURLConnection = null;
            try
            {
                // Utilities.toString builds the p parameter from the chosen route ids.
                URL url = new URL(URL_DOZOR_CITY + "/data?t=2&p=" + Utilities.toString(routeIdsList));
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                httpURLConnection.connect();
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    timeForLastRecivedData = System.currentTimeMillis();
                    Log.d(LOG_TAG, "refreshRoutesDevicesList OK");
                    InputStreamReader inputStreamReader = null;
                    if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip"))
                    {
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), StandardCharsets.UTF_8);
                    }
                    else
                    {
                        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try
                    {
                        String inputString;
                        while ((inputString = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(inputString);
                        }
                    }
                    catch (EOFException e) {
                        break;
                    }
                    bufferedReader.close();
                    ResponseTHash responseTHash = new Gson().fromJson(stringBuilder.toString(), ResponseTHash.class);
                    // Example: after setRouteIdsList the hash is 0, so the first reply with any
                    // non-zero hash is published and its hash kept; identical hashes afterwards
                    // skip parsing the body.
                    if (responseTHash.hash != routesDevicesHash)
                    {
                        routesDevicesHash = responseTHash.hash;
                        ResponseT2Data responseT2Data = new Gson().fromJson(stringBuilder.toString(), ResponseT2Data.class);


                        HashList<JSONRouteDevices> routesDevicesList = new HashList<>();

                        if (responseT2Data.data != null && !responseT2Data.data.isEmpty())
                        {
                            for (JSONRouteDevices route : responseT2Data.data)
                            {
                                routesDevicesList.put(route.routeId, route);
                            }
                        }
                        // Keeps the outgoing list for getRoutesDevicesOldList before the new one
                        // replaces it.
                        routesDevicesOldListForHelper = this.routesDevicesList;


                        this.routesDevicesList = routesDevicesList;
                        // The reply is published even if the city changed during the request; the
                        // call below then fetches again.
                        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ROUTES_DEVICES_LIST, cityLocal));
                    }
                }
                break;
            }
            catch (Exception e)
            {
                handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
        // When the city changed during the request, the request is repeated for the new city right
        // away.
        if (city != null && !cityLocal.equals(city))
        {
            refreshRoutesDevicesList();
        }
    }

    /**
     * Fetches vehicles for one comma-separated batch of route ids and appends them to
     * routeArrivalDevices without any hash check. It is called by the arrival refresh once per
     * batch.
     */
    private void refreshArrivesDevicesList(String routeIds)
    {
        JSONCity cityLocal = city;
        if (cityLocal == null)
        {
            return;
        }

        Log.d(LOG_TAG, "refreshArrivesDevicesList");


        //устанавливаем соединение
        while (true)
        {
            HttpURLConnection httpURLConnection = null;
            try
            {
                // routeIds is used verbatim, trailing comma included, as in "3,8,15,".
                URL url = new URL(URL_DOZOR_CITY + "/data?t=2&p=" + routeIds);
                httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                httpURLConnection.connect();
                Log.d(LOG_TAG, "refreshArrivesDevicesList Parse This: " + routeIds);
                int responseCode = httpURLConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    timeForLastRecivedData = System.currentTimeMillis();
                    Log.d(LOG_TAG, "refreshArrivesDevicesList OK");

                    Log.d(LOG_TAG, "refreshArrivesDevicesList Current len: " + String.valueOf(routeArrivalDevices.size()));

                    InputStreamReader inputStreamReader = null;

                    if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip"))
                    {
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), StandardCharsets.UTF_8);
                    }
                    else
                    {
                        inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    try
                    {
                        String inputString;
                        while ((inputString = bufferedReader.readLine()) != null)
                        {
                            stringBuilder.append(inputString);
                        }
                    }
                    catch (EOFException e) {
                        break;
                    }
                    bufferedReader.close();
                    ResponseTHash responseTHash = new Gson().fromJson(stringBuilder.toString(), ResponseTHash.class);


                    ResponseT2Data responseT2Data = new Gson().fromJson(stringBuilder.toString(), ResponseT2Data.class);

                    HashList<JSONRouteDevices> routesDevicesList = new HashList<>();

                    if (responseT2Data.data != null && !responseT2Data.data.isEmpty())
                    {
                        for (JSONRouteDevices route : responseT2Data.data)
                        {
                            routesDevicesList.put(route.routeId, route);
                        }
                    }
                    // Appends rather than replaces, so several batches add up to the full set for
                    // one arrival reply; the arrival refresh clears the list before the first
                    // batch.
                    routeArrivalDevices.addAll(routesDevicesList);
                    Log.d(LOG_TAG, "refreshArrivesDevicesList New len: " + String.valueOf(routeArrivalDevices.size()));
                }
                break;
            }
            catch (Exception e)
            {
                handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                Log.e(LOG_TAG, e.getMessage(), e);
            }

            try
            {
                Thread.sleep(TIMEOUT_FOR_TRAY);
            }
            catch (InterruptedException e) {}
        }
        if (city != null && !cityLocal.equals(city))
        {
            // When the city changed, it calls itself with an empty id string, which sends an empty
            // p for the new city.
            refreshArrivesDevicesList("");
        }
    }
    /**
     * Fetches arrivals for the chosen zones. When the hash changes, it stores them, then gathers
     * the route ids from the a1, a2 and a3 lists and fetches those routes' vehicles in batches
     * before announcing the change.
     */
    private void refreshRoutesArrivalList() {
        if(!(routesZoneIdsAlt == null || routesZoneIdsAlt.isEmpty())){
            JSONCity cityLocal = city;
            if (cityLocal == null)
            {
                return;
            }

            Log.d(LOG_TAG, "refreshRoutesArrivalList");

            while (true)
            {
                HttpURLConnection httpURLConnection = null;
                try
                {
                    URL url = new URL(URL_DOZOR_CITY + "/data?t=3&p=" + routesZoneIdsAlt);
                    httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
                    httpURLConnection.setRequestProperty("User-Agent", HTTP_USER_AGENT);
                    httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
                    httpURLConnection.connect();
                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK)
                    {
                        timeForLastRecivedData = System.currentTimeMillis();
                        Log.d(LOG_TAG, "refreshRoutesArrivalList OK");
                        InputStreamReader inputStreamReader = null;

                        if (httpURLConnection.getContentEncoding() != null && httpURLConnection.getContentEncoding().equals("gzip"))
                        {
                            inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), StandardCharsets.UTF_8);
                        }
                        else
                        {
                            inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8);
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        try
                        {
                            String inputString;
                            while ((inputString = bufferedReader.readLine()) != null)
                            {
                                stringBuilder.append(inputString);
                            }
                        }
                        catch (EOFException e) {
                            break;
                        }
                        bufferedReader.close();
                        ResponseTHash responseTHash = new Gson().fromJson(stringBuilder.toString(), ResponseTHash.class);

                        // Identical hashes leave the stored arrivals and vehicles as they are and
                        // send no message.
                        if (responseTHash.hash != routesArrivalHash)
                        {
                            routesArrivalHash = responseTHash.hash;

                            ResponseT3Data responseT3Data = new Gson().fromJson(stringBuilder.toString(), ResponseT3Data.class);
                            // Stored before the vehicle batches run, so a reader can see new
                            // arrivals together with vehicles that are still being filled.
                            routesArrival = responseT3Data.data;

                            // Cleared in place, so callers holding this object see it empty until
                            // the batches refill it.
                            routeArrivalDevices.clear();

                            // Route ids are requested in batches of up to five, each id only once
                            String routeIds = "";
                            if (routesArrival != null)
                            {
                                for (int i = 0; i < routesArrival.a1.size(); i++)
                                {
                                    JSONDeviceArrival currentDevice = routesArrival.a1.get(i);
                                    // The leading comma lets the first id match too. Example: with
                                    // routeIds "12,5,", id 2 looks for ",2," in ",12,5," and finds
                                    // none, so it is appended; id 12 finds ",12," and is skipped.
                                    if (!("," + routeIds).contains("," + String.valueOf(currentDevice.routeId) + ","))
                                    {
                                        routeIds = routeIds + String.valueOf((currentDevice.routeId)) + ",";
                                        // split drops the trailing empty part, so "1,2,3,4,5,"
                                        // gives five parts and sends this batch of five.
                                        if (routeIds.split(",").length == 5)
                                        {
                                            refreshArrivesDevicesList(routeIds);
                                            // Resetting the string also resets the duplicate
                                            // check, so an id sent in an earlier batch can appear
                                            // again in a later one.
                                            routeIds = "";
                                        }
                                    }
                                }
                                // Same batching for the a2 list, continuing whatever batch a1 left
                                // unfinished.
                                for (int i = 0; i < routesArrival.a2.size(); i++)
                                {
                                    JSONDeviceArrival currentDevice = routesArrival.a2.get(i);
                                    if (!("," + routeIds).contains("," + String.valueOf(currentDevice.routeId) + ","))
                                    {
                                        routeIds = routeIds + String.valueOf((currentDevice.routeId)) + ",";
                                        if (routeIds.split(",").length == 5)
                                        {
                                            refreshArrivesDevicesList(routeIds);
                                            routeIds = "";
                                        }
                                    }
                                }
                                // Same batching for the a3 list, continuing the batch from a2.
                                for (int i = 0; i < routesArrival.a3.size(); i++)
                                {
                                    JSONDeviceArrival currentDevice = routesArrival.a3.get(i);
                                    if (!("," + routeIds).contains("," + String.valueOf(currentDevice.routeId) + ","))
                                    {
                                        routeIds = routeIds + String.valueOf((currentDevice.routeId)) + ",";
                                        if (routeIds.split(",").length == 5)
                                        {
                                            refreshArrivesDevicesList(routeIds);
                                            routeIds = "";
                                        }
                                    }
                                }
                            }
                            // Leftover ids, one to four of them, go out as a final batch.
                            if (routeIds != "") {
                                refreshArrivesDevicesList(routeIds);
                            }
                            // Announced only after all batches have run, so routeArrivalDevices is
                            // complete when the handler reads it.
                            handler.sendMessage(handler.obtainMessage(MSG_REFRESH_ROUTES_ARRIVAL, cityLocal));
                        }
                    }
                    break;
                }
                catch (Exception e)
                {
                    handler.sendEmptyMessage(MSG_CONNECT_EXCEPTION);
                    Log.e(LOG_TAG, e.getMessage(), e);
                }

                try
                {
                    Thread.sleep(TIMEOUT_FOR_TRAY);
                }
                catch (InterruptedException e) {}
            }
            // When the city changed during the requests, the arrival refresh is repeated for the
            // new city.
            if (city != null && !cityLocal.equals(city))
            {
                refreshRoutesArrivalList();
            }
        }
    }

    /**
     * Ends both threads. They exit once their current pass or wait returns; a request blocked in a
     * retry loop keeps running until it completes.
     */
    public void stop()
    {
        // The field is copied first because it is cleared before the thread is woken, and the
        // thread checks the field to decide whether to exit.
        Thread thread = refresherThread;
        if (refresherThread != null)
        {
            refresherThread = null;
            if (thread.isAlive())
            {
                thread.interrupt();
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        }
        thread = initializerDrawableThread;
        if (initializerDrawableThread != null)
        {
            initializerDrawableThread = null;
            if (thread.isAlive())
            {
                thread.interrupt();
                // Must synchronize on the same object the icon thread waits on; the field is
                // already null, so the local copy is used.
                synchronized (thread)
                {
                    thread.notify();
                }
            }
        }
    }

    /**
     * Returns the live object. Because reloads replace it instead of editing it, a caller keeps a
     * consistent list even while a newer one is published.
     */
    public List<JSONCity> getCitiesList()
    {
        return citiesList;
    }

    /**
     * Live object; setCity clears this object in place, so a caller holding it sees it empty after
     * a city change.
     */
    public HashList<JSONRoute> getRoutesList()
    {
        return routesList;
    }

    /**
     * Live object; setRouteIdsList clears it in place, while a changed reply replaces it.
     */
    public HashList<JSONRouteDevices> getRoutesDevicesList()
    {
        Log.i("print","return current");
        return routesDevicesList;
    }
    /**
     * Before returning, logs the first vehicle position of the first entry. Any exception from
     * that lookup, such as on an empty list, is logged and does not affect the result.
     */
    public HashList<JSONRouteDevices> getRoutesDevicesOldList(){
        Log.i("print","return old");
        try{
            Log.i("print","return old lat "+String.valueOf(routesDevicesOldListForHelper.get(0).devices.get(0).location.lat));
            Log.i("print","return old lng "+String.valueOf(routesDevicesOldListForHelper.get(0).devices.get(0).location.lng));
        }
        catch (
                Exception ex
                ){
            Log.i("print","return old error ",ex);
        }

        return routesDevicesOldListForHelper;
    }
    /**
     * Null until a changed arrival reply is stored, and reset to null by setRoutesZonesIdsList.
     */
    public JSONRoutesArrival getRoutesArrival()
    {
        return routesArrival;
    }

    /**
     * Cleared and refilled in place by each arrival change, so its contents can change while a
     * caller iterates it.
     */
    public HashList<JSONRouteDevices> getRoutesArrivalDevices()
    {
        return routeArrivalDevices;
    }

    /**
     * Resets route data only when the city differs from the one in the cookie. Example: with
     * cookie "5", setCity for id "5" only assigns the field. For id "7" it sets the cookie to "7",
     * clears the routes, resets the hash and wakes the refresher, so /data?t=1 goes out without h
     * and START is sent.
     */
    public void setCity(JSONCity city)
    {
        this.city = city;
        if (city == null || !city.id.equals(getCookie("gts.web.city")))
        {
            addCookie("gts.web.city", city != null ? city.id : "");
            routesHash = 0;
            routesList.clear();
            timeForRefreshRoutesList = 0;
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * Wakes the refresher so the new ids are fetched on the next pass.
     */
    public void setRouteIdsList(List<Integer> value)
    {
        setRouteIdsList(value, true);
    }

    /**
     * The notify flag lets a caller change several selections before waking the refresher once. A
     * null value leaves the id list empty, which stops vehicle requests.
     */
    public void setRouteIdsList(List<Integer> value, boolean notify)
    {
        routesDevicesList.clear();
        routesDevicesHash = 0;
        routeIdsList.clear();
        if (value != null)
        {
            routeIdsList.addAll(value);
        }
        // Zero forces a vehicle request on the next pass instead of up to 10 s later.
        timeForRefreshRoutesDevicesList = 0;
        if (notify)
        {
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    public void setRoutesZonesIdsList(String value)
    {
        setRoutesZonesIdsList(value, true);
    }

    /**
     * Clears the stored arrivals and hash so the next reply is treated as new. Null or empty
     * stores an empty string, which stops arrival requests.
     */
    public void setRoutesZonesIdsList(String value, boolean notify)
    {
        routesArrival = null;
        routesArrivalHash = 0;
        routesZoneIdsAlt = "";
        if (value != null && !value.isEmpty())
        {
            routesZoneIdsAlt = value;
        }
        // Zero forces an arrival request on the next pass.
        timeForRefreshRoutesArrival = 0;
        if (notify)
        {
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    /**
     * Only the exact value "ru_RU" selects the Russian city list; every other value selects the
     * other one.
     */
    protected abstract String getLocale();

    private String getCookie(String name)
    {
        return getCookie(name, "");
    }

    /**
     * Returns the value of the first cookie with this name stored for uri, or defaultValue when
     * none matches.
     */
    private String getCookie(String name, String defaultValue)
    {
        // Получаем cookie
        List<HttpCookie> cookies = cookieManager.getCookieStore().get(uri);
        for (HttpCookie cookie : cookies)
        {
            if (cookie.getName().equals(name))
            {
                return cookie.getValue();
            }
        }
        return defaultValue;
    }

    /**
     * Stores a cookie under uri for the service host with path "/", so it matches every request
     * path on that host, such as /data and /img. CookieStore.add replaces an existing cookie for
     * the same URI with the same name, domain and path.
     */
    private void addCookie(String name, String value)
    {
        // Устанавливаем cookie
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setMaxAge(System.currentTimeMillis() + 1471228928L);
        cookie.setDomain(uri.getHost());
        cookie.setPath("/");
        cookieManager.getCookieStore().add(uri, cookie);
    }
}
