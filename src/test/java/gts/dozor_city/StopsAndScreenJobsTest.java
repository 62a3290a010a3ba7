/*
 * Robolectric tests for MainActivity's map screen: a route's stops, arrivals at a stop, city
 * marker layers, the location button, opening from a link, hint messages, the connection notice,
 * language changes and the lifecycle. Each test starts the app through start or startLoaded, which
 * stores the controller and activity in fields that every helper reads, and close destroys the
 * activity afterwards. Clicks go through click, which drains the main looper so UI changes can be
 * checked at once. The reflective helpers reach private fields of MainActivity and HTTPHelper, to
 * read poller state or post messages to the activity's HTTP handler.
 */
package gts.dozor_city;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StopsAndScreenJobsTest {
    /**
     * The hint views that assertHints checks: each one must be VISIBLE when named and GONE
     * otherwise.
     */
    static final int[] HINTS = {R.id.msgViewForSelectCity, R.id.msgViewForCityMapMenu0, R.id.msgViewForCityMapMenu10,
            R.id.msgViewForCityMapMenu11, R.id.msgViewForArrival00, R.id.msgViewForArrival01, R.id.msgViewForArrival1};

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @After
    public void close() {
        // The controller is null when a test failed before starting the activity; it is cleared so
        // that lifeCycle can call close itself.
        if (controller != null) controller.destroy();
        controller = null;
    }

    MainActivity start(Intent intent) throws IOException {
        controller = AppHost.start(intent);
        return activity = controller.get();
    }

    /**
     * Loaded means three things: the map exists, the "Вокзал" marker carries the stop icon, and
     * the city markers menu has two entries. The wait lasts up to 20000 ms.
     */
    MainActivity startLoaded() throws IOException {
        start(new Intent(Intent.ACTION_MAIN));
        assertTrue(AppHost.idleUntil(() -> activity.map != null && stop("Вокзал") != null
                && ((ViewGroup) v(R.id.cityMarkersMenu)).getChildCount() == 2, 20000));
        return activity;
    }

    View v(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; getPreferences opens the activity's own preferences file, named
        // after its class.
        return activity.getPreferences(0);
    }

    Marker marker(String title) {
        // Returns the first marker whose title equals the given one, or null; markers without a
        // title never match.
        for (Marker m : activity.map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    Marker stop(String title) {
        Marker m = marker(title);
        // Only markers drawn with img_015 count as stops; a marker with the same title but another
        // icon gives null.
        return m != null && m.getIcon().getResourceId() == R.drawable.img_015 ? m : null;
    }

    static void click(View view) {
        // performClick returns false when no click listener is attached, so a click on a view
        // without one fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects non-empty texts depth-first, a parent before its children. For example, a row
     * holding TextViews "1" and "Вокзал" yields [1, Вокзал].
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The tapped row or item: the view holding a TextView with this text. */
    static View rowOf(View root, String text) {
        // Returns the group that holds the matching TextView, not the TextView itself, so the
        // click reaches the row's listener; the first match in child order wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) return root;
                View found = rowOf(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Opens the route-type panel, then taps the row with that route number; if no row matches,
     * rowOf returns null and the click throws.
     */
    void selectRoute(int typeButton, int panel, String number) {
        click(v(typeButton));
        click(rowOf(v(panel), number));
    }

    View stripItem(int index) {
        return ((ViewGroup) v(R.id.cityMapMenu1)).getChildAt(index);
    }

    /**
     * Position is checked to 1e-6 degrees and zoom to 1e-3.
     */
    void assertCamera(double lat, double lng, float zoom) {
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(lat, camera.target.latitude, 1e-6);
        assertEquals(lng, camera.target.longitude, 1e-6);
        assertEquals(zoom, camera.zoom, 1e-3);
    }

    void assertHints(int... shown) {
        for (int hint : HINTS) {
            boolean expected = false;
            // A hint is expected to be visible only if one of the given ids equals it; with no
            // ids, every hint must be GONE.
            for (int s : shown) expected |= s == hint;
            assertEquals(activity.getResources().getResourceEntryName(hint), expected ? VISIBLE : GONE, v(hint).getVisibility());
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Reads only fields declared directly on MainActivity, or on HTTPHelper for any other
        // owner; an inherited field throws NoSuchFieldException.
        Field f = owner.getClass() == MainActivity.class ? MainActivity.class.getDeclaredField(name) : HTTPHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws ReflectiveOperationException {
        // Always resolves the field on HTTPHelper, whatever the owner's class.
        Field f = HTTPHelper.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    HTTPHelper http() throws ReflectiveOperationException {
        return (HTTPHelper) field(activity, "httpHelper");
    }

    /**
     * Posts an empty message with code what to the activity's handlerForHttpHelper, then idles the
     * looper so the message is handled before the caller checks the screen.
     */
    void send(int what) throws ReflectiveOperationException {
        ((Handler) field(activity, "handlerForHttpHelper")).sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Location fix(double lat, double lng, float accuracy) {
        // Every fix uses NETWORK_PROVIDER, which is the provider the tests enable, and is stamped
        // with the current time.
        Location location = new Location(NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static ShadowLocationManager locationManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    @Test
    public void aRoutesStops() throws Exception {
        startLoaded();
        selectRoute(R.id.cityMapMenu00, R.id.cityRoutes0, "25");
        // The first item of the route strip opens the numbered stop list of the selected route.
        click(stripItem(0));
        assertEquals(VISIBLE, v(R.id.cityRouteZones).getVisibility());
        assertEquals("25", text(R.id.cityRouteZonesTitle));
        assertEquals(List.of("1", "Вокзал", "2", "Крошня", "3", "Богунія"), texts(v(R.id.cityRouteZonesBody)));

        // Tapping a stop in the list closes it, centres the camera on the stop at zoom 13, opens
        // its arrival view and shows the marker's info window.
        click(rowOf(v(R.id.cityRouteZonesBody), "Крошня"));
        assertCamera(50.282, 28.697, 13);
        assertEquals(GONE, v(R.id.cityRouteZones).getVisibility());
        assertEquals(VISIBLE, v(R.id.arrivalView).getVisibility());
        assertEquals("Крошня", text(R.id.arrivalViewTitle));
        assertTrue(stop("Крошня").isInfoWindowShown());
        ViewGroup buses = (ViewGroup) v(R.id.arrivalViewBody0);
        assertTrue(AppHost.idleUntil(() -> buses.getChildCount() == 3, 20000));
        assertEquals("25", texts(buses.getChildAt(1)).get(0));
    }

    @Test
    public void arrivals() throws Exception {
        startLoaded();
        selectRoute(R.id.cityMapMenu01, R.id.cityRoutes1, "2");
        Marker stop = stop("Майдан Соборний");
        // onMarkerClick returns true, meaning the app handled the tap itself.
        assertTrue(activity.onMarkerClick(stop));
        assertEquals(VISIBLE, v(R.id.arrivalView).getVisibility());
        assertEquals("Майдан Соборний", text(R.id.arrivalViewTitle));
        ViewGroup buses = (ViewGroup) v(R.id.arrivalViewBody0), trolleys = (ViewGroup) v(R.id.arrivalViewBody1),
                trams = (ViewGroup) v(R.id.arrivalViewBody2);
        // the rows first drawn before the vehicles of the reply arrive have no icons yet
        assertTrue(AppHost.idleUntil(() -> buses.getChildCount() == 2 && trolleys.getChildCount() == 4 && trams.getChildCount() == 3
                && ((ImageView) ((ViewGroup) buses.getChildAt(1)).getChildAt(0)).getDrawable() != null, 20000));
        assertEquals("4А", texts(buses.getChildAt(1)).get(0));
        assertEquals("1", texts(trams.getChildAt(2)).get(0));
        // Rows are read from index 1 on; of the three trolley rows, only the first has the
        // 0xFFD84315 text color and only one has an icon.
        int withIcons = 0;
        for (int i = 1; i < 4; i++) {
            ViewGroup row = (ViewGroup) trolleys.getChildAt(i);
            assertEquals("2", texts(row).get(0));
            assertTrue(Integer.parseInt(texts(row).get(1)) >= 0);
            assertEquals(i == 1 ? 0xFFD84315 : 0xFF212121, ((TextView) row.getChildAt(1)).getCurrentTextColor());
            if (((ImageView) row.getChildAt(0)).getDrawable() != null) withIcons++;
        }
        assertEquals(1, withIcons);

        // The camera is moved away and the info window hidden, so that tapping the arrival view
        // must restore both: centre on the stop at zoom 13 and show the window.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.27, 28.70), activity.map.getCameraPosition().zoom));
        stop.hideInfoWindow();
        click(v(R.id.arrivalView));
        assertCamera(50.2544, 28.6583, 13);
        assertTrue(stop.isInfoWindowShown());

        // After closing, the title is empty and only three children remain across the three
        // sections. The marker's window is hidden, and no arrival group preference was written.
        click(v(R.id.arrivalViewCloseButton));
        assertEquals(GONE, v(R.id.arrivalView).getVisibility());
        assertEquals("", text(R.id.arrivalViewTitle));
        assertEquals(3, buses.getChildCount() + trolleys.getChildCount() + trams.getChildCount());
        assertFalse(stop.isInfoWindowShown());
        assertFalse(prefs().contains("route_zones_group_arrival"));
    }

    @Test
    public void cityLayers() throws Exception {
        startLoaded();
        // Child 1 of the menu is the ATM layer, whose list numbers each marker.
        click(((ViewGroup) v(R.id.cityMarkersMenu)).getChildAt(1));
        assertEquals(VISIBLE, v(R.id.cityMarkers).getVisibility());
        assertEquals("Банкомати", text(R.id.cityMarkersTitle));
        assertEquals(List.of("1", "Банкомат, вул. Михайлівська 4", "2", "Банкомат, вокзал", "3", "Банкомат, Богунія"),
                texts(v(R.id.cityMarkersBody)));

        // Tapping an entry closes the list, centres the camera on that marker at zoom 13 and shows
        // its info window.
        click(rowOf(v(R.id.cityMarkersBody), "Банкомат, вокзал"));
        assertCamera(50.2664, 28.688, 13);
        assertTrue(marker("Банкомат, вокзал").isInfoWindowShown());
        assertEquals(GONE, v(R.id.cityMarkers).getVisibility());

        click(((ViewGroup) v(R.id.cityMarkersMenu)).getChildAt(0));
        // The toggle is the first child of the second child of the title's parent. Each tap hides
        // or restores the markers of both layers and stores the state under a per-city key.
        View showButton = ((ViewGroup) ((ViewGroup) v(R.id.cityMarkersTitle).getParent()).getChildAt(1)).getChildAt(0);
        click(showButton);
        assertNull(marker("Банкомат, вокзал"));
        assertNull(marker("Аптека, майдан Перемоги 3"));
        assertFalse(prefs().getBoolean("city_markers_visible_zhytomyr", true));
        click(showButton);
        assertNotNull(marker("Банкомат, вокзал"));
        assertNotNull(marker("Аптека, майдан Перемоги 3"));
        assertTrue(prefs().getBoolean("city_markers_visible_zhytomyr", false));
    }

    @Test
    public void myLocation() throws Exception {
        startLoaded();
        ShadowLocationManager locations = locationManager();
        // With both providers off, the first tap can only request permissions: fine, then coarse.
        locations.setProviderEnabled(GPS_PROVIDER, false);
        locations.setProviderEnabled(NETWORK_PROVIDER, false);
        click(v(R.id.cityLocationBtn));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), List.of(request.requestedPermissions));
        // Clearing the started activities leaves the settings intent as the only one for
        // getNextStartedActivity to return.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // 0 is PERMISSION_GRANTED; with the providers still off, the app asks to turn location on,
        // and the positive button opens the location-source settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_location_off), shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With the network provider on, the loader shows while the app waits for a fix.
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        click(v(R.id.cityLocationBtn));
        assertEquals(VISIBLE, v(R.id.cityLocationLoaderView).getVisibility());
        // A fix with 120 m accuracy draws a 120 m circle and a marker at its centre, moves the
        // camera there at zoom 13 and sets the city label; the loader then hides and the button
        // returns.
        locations.simulateLocation(fix(50.3190, 29.0560, 120));
        assertTrue(AppHost.idleUntil(() -> !activity.map.getCircles().isEmpty(), 20000));
        assertEquals("КОРОСТИШІВ", texts(v(R.id.cityMapMenuLabel)).get(1));
        Circle circle = activity.map.getCircles().get(0);
        assertEquals(120, circle.getRadius(), 1e-6);
        assertEquals(new LatLng(50.3190, 29.0560), circle.getCenter());
        boolean drawn = false;
        for (Marker m : activity.map.getMarkers()) drawn |= m.getPosition().equals(circle.getCenter());
        assertTrue(drawn);
        assertCamera(50.3190, 29.0560, 13);
        assertEquals(GONE, v(R.id.cityLocationLoaderView).getVisibility());
        assertEquals(VISIBLE, v(R.id.cityLocationBtn).getVisibility());

        click(v(R.id.cityLocationBtn));
        // A fix with zero accuracy still moves the camera, but draws no circle and keeps the same
        // city.
        locations.simulateLocation(fix(50.08, 28.50, 0));
        assertTrue(AppHost.idleUntil(() -> activity.map.getCameraPosition().target.latitude == 50.08, 20000));
        assertEquals("КОРОСТИШІВ", texts(v(R.id.cityMapMenuLabel)).get(1));
        assertTrue(activity.map.getCircles().isEmpty());
    }

    @Test
    public void openFromALink() throws Exception {
        // Permissions and providers are set before start, so the activity can take a fix as soon
        // as it handles the view intent; with this fix, the arrival view opens for "Богунія".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        locationManager().setProviderEnabled(GPS_PROVIDER, false);
        locationManager().setProviderEnabled(NETWORK_PROVIDER, true);
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://buses.example/qr")));
        locationManager().simulateLocation(fix(50.2830, 28.6435, 25));
        assertTrue(AppHost.idleUntil(() -> v(R.id.arrivalView).getVisibility() == VISIBLE, 20000));
        assertEquals("Богунія", text(R.id.arrivalViewTitle));
        assertTrue(stop("Богунія").isInfoWindowShown());
    }

    @Test
    public void hints() throws Exception {
        startLoaded();
        // Each step hides the current hint and shows the next one, in order; after the last step
        // none is shown and msg_counter stands at 1.
        assertHints(R.id.msgViewForSelectCity);
        click(v(R.id.cityMapMenuLabel));
        // The city dialog is dismissed without a choice, which still advances the hint.
        ShadowDialog.getLatestDialog().dismiss();
        assertHints(R.id.msgViewForCityMapMenu0);
        selectRoute(R.id.cityMapMenu00, R.id.cityRoutes0, "25");
        assertHints(R.id.msgViewForCityMapMenu10);
        click(stripItem(0));
        assertHints(R.id.msgViewForArrival00);
        click(rowOf(v(R.id.cityRouteZonesBody), "Крошня"));
        assertHints(R.id.msgViewForCityMapMenu11);
        click(stripItem(0));
        assertHints();
        // Zooming to 14 at this point brings up the arrival hint, and tapping a stop clears it.
        activity.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.27, 28.68), 14));
        assertHints(R.id.msgViewForArrival1);
        activity.onMarkerClick(stop("Вокзал"));
        assertHints();
        assertEquals(1, prefs().getInt("msg_counter", 0));
    }

    @Test
    public void connectionNotice() throws Exception {
        startLoaded();
        View notice = v(R.id.msgConnectError);
        assertEquals(GONE, notice.getVisibility());
        setField(http(), "timeForLastRecivedData", System.currentTimeMillis() - 150_000); // no data for 2.5 minutes
        // 150000 ms without data counts as 2 whole minutes in the notice text.
        send(HTTPHelper.MSG_CONNECT_EXCEPTION);
        assertEquals(VISIBLE, notice.getVisibility());
        assertEquals(activity.getString(R.string.msg_wait_recive_data, 2), texts(notice).get(0));
        // Forces a refresh of the cities list, after which the notice is expected to turn GONE.
        http().resetTimeForRefreshCitiesList();
        assertTrue(AppHost.idleUntil(() -> notice.getVisibility() == GONE, 20000));
    }

    @Test
    public void language() throws Exception {
        startLoaded();
        click(((ViewGroup) v(R.id.cityMarkersMenu)).getChildAt(1));
        assertEquals("Банкомати", text(R.id.cityMarkersTitle));
        Configuration config = activity.getResources().getConfiguration();
        // After the locale changes and the broadcast is sent, the texts reload in Russian. The
        // menu keeps its two entries, the markers stay, and the city dialog lists Russian names.
        config.setLocale(new Locale("ru", "RU"));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertTrue(AppHost.idleUntil(() -> text(R.id.cityMarkersTitle).equals("Банкоматы"), 20000));
        assertEquals(2, ((ViewGroup) v(R.id.cityMarkersMenu)).getChildCount());
        assertNotNull(marker("Банкомат, вокзал"));
        click(v(R.id.cityMapMenuLabel));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Коростышев"));

        // a list reply with no body leaves the city as it is until the next list comes
        HTTPHelper helper = http();
        AtomicInteger asked = new AtomicInteger();
        // For as long as the context is installed, "/ru/cities" answers 200 with no body and
        // counts requests in asked. It is removed in finally, so later requests get the normal
        // reply again.
        HttpContext empty = AppHost.answerWithoutBody("/ru/cities", 200, asked);
        try {
            helper.resetTimeForRefreshCitiesList();
            assertTrue(AppHost.idleUntil(() -> asked.get() > 0 && helper.getCitiesList().isEmpty(), 20000));
        } finally {
            AppHost.server.removeContext(empty);
        }
        assertTrue(AppHost.idleUntil(() -> helper.getCitiesList().size() == 2, 20000));
        assertEquals("ЖИТОМИР", texts(v(R.id.cityMapMenuLabel)).get(1));
    }

    @Test
    public void lifeCycle() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        click(v(R.id.topMenuRoute));
        activity.adIndicator = true; // as while an ad is open, so the recreation's pause must not end the app
        // exits reports whether the step tried to end the process.
        assertFalse(exits(controller::recreate));
        activity = controller.get();
        // Exactly one receiver for the locale broadcast must remain after recreation.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)).size());
        // The route tab stays open across recreation, with the map menu INVISIBLE.
        assertEquals(VISIBLE, v(R.id.tabHost).getVisibility());
        assertEquals(INVISIBLE, v(R.id.cityMapMenu0).getVisibility());

        // Swapping width and height mimics a rotation. The pause during that change must not end
        // the process, while a plain pause after resume must, and it also finishes the activity.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        assertFalse(exits(controller::pause));
        controller.resume();
        assertTrue(exits(controller::pause));
        assertTrue(activity.isFinishing());

        // The refresher thread is still running here; destroying the activity must let it end
        // within 10 s.
        Thread polling = (Thread) field(http(), "refresherThread");
        assertTrue(polling.isAlive());
        close();
        polling.join(10000);
        assertFalse(polling.isAlive());
    }

    /**
     * Runs step while a SecurityManager records any System.exit and blocks it by throwing
     * SecurityException. Every other permission check passes, including restoring a null manager
     * in finally. The method returns whether an exit was tried.
     */
    private static boolean exits(Runnable step) {
        boolean[] exited = {false};
        SecurityManager guard = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                throw new SecurityException("exit");
            }
        };
        System.setSecurityManager(guard);
        try {
            step.run();
        } catch (RuntimeException e) {
            // Only a blocked exit may end the step with an exception; any other RuntimeException
            // fails here.
            assertTrue(exited[0]);
        } finally {
            System.setSecurityManager(null);
        }
        return exited[0];
    }
}
