/*
 * Robolectric tests that drive MainActivity against the local server AppHost starts, checking what
 * a user sees and what is remembered. Each test gets its activity from start, which waits until
 * the routes have loaded. It then taps views or calls the map callbacks, and reads the view tree,
 * the map's markers, polylines and camera, and the activity's preferences. restart destroys the
 * latest activity and starts another, so a test can check what outlives it. Every controller goes
 * into controllers, and tearDown destroys them after each test.
 */
package gts.dozor_city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpContext;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CityMapJobsTest {
    /**
     * The colours a route item's label takes: PLAIN when the route is not selected, SELECTED when
     * it is selected, and HIGHLIGHTED when it is the highlighted one of the selection.
     */
    static final int PLAIN = 0xFF212121, SELECTED = 0xFF0D47A1, HIGHLIGHTED = 0xFFD84315;
    final List<ActivityController<MainActivity>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // @After runs even when an assertion fails, so activities left open by a failed test are
        // destroyed too.
        for (ActivityController<MainActivity> c : controllers) c.destroy();
    }

    MainActivity start() throws Exception {
        ActivityController<MainActivity> c = AppHost.start(new Intent(Intent.ACTION_MAIN));
        controllers.add(c);
        MainActivity a = c.get();
        // Polls for up to 20 s until the loader is gone and the first route-type button shows; the
        // assertion fails if that never happens.
        assertTrue("routes load", AppHost.idleUntil(() -> a.findViewById(R.id.cityLoaderView).getVisibility() == View.GONE
                && a.findViewById(R.id.cityMapMenu00).getVisibility() == View.VISIBLE, 20000));
        // A condition that is never true makes idleUntil run the looper for the whole 300 ms, so
        // late posted work settles. The same idiom serves as a fixed wait elsewhere.
        AppHost.idleUntil(() -> false, 300);
        return a;
    }

    MainActivity restart() throws Exception {
        // The controller leaves the list before it is destroyed, so tearDown does not destroy it a
        // second time. The new activity reads the same activity preferences.
        controllers.remove(controllers.size() - 1).destroy();
        return start();
    }

    /**
     * Depth-first, each parent before its children, so matches come out in layout order. out is
     * returned so a caller can pass a fresh list inline.
     */
    static List<View> all(View v, Predicate<View> p, List<View> out) {
        if (p.test(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), p, out);
        return out;
    }

    static String cityName(MainActivity a) {
        // The city name is the second child of the label group.
        return ((TextView) ((ViewGroup) a.findViewById(R.id.cityMapMenuLabel)).getChildAt(1)).getText().toString();
    }

    static TextView label(View item) {
        return (TextView) ((ViewGroup) item).getChildAt(0);
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : all(root, v -> v instanceof TextView, new ArrayList<>())) out.add(((TextView) v).getText().toString());
        return out;
    }

    static View routeItem(MainActivity a, String number) {
        // Searches the whole window, so a route is found whichever panel holds it. The first item
        // whose label matches wins.
        for (View v : all(a.getWindow().getDecorView(), v -> "cityRouteItem".equals(v.getTag()), new ArrayList<>())) {
            if (label(v).getText().toString().equals(number)) return v;
        }
        // Failing with the number makes a missing route show up in the test report.
        throw new AssertionError("no route item " + number);
    }

    static List<View> strip(MainActivity a) {
        ViewGroup s = a.findViewById(R.id.cityMapMenu1);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < s.getChildCount(); i++) out.add(s.getChildAt(i));
        return out;
    }

    static String stripText(MainActivity a) {
        StringBuilder b = new StringBuilder();
        // For example, a strip of 1 and 2 with 2 highlighted builds "1 2* ", which trim turns into
        // "1 2*".
        for (View v : strip(a)) b.append(label(v).getText()).append(label(v).getCurrentTextColor() == HIGHLIGHTED ? "* " : " ");
        return b.toString().trim();
    }

    static List<Marker> markers(MainActivity a, Predicate<Marker> p) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : a.map.getMarkers()) if (p.test(m)) out.add(m);
        return out;
    }

    static boolean isStop(Marker m) {
        // Stop markers use the img_015 resource icon.
        return m.getIcon().getResourceId() == R.drawable.img_015;
    }

    static boolean isVehicle(Marker m) {
        // Vehicle markers have a bitmap icon anchored at its bottom edge.
        return m.getIcon().getBitmap() != null && m.getAnchorV() == 1f;
    }

    static SharedPreferences prefs(MainActivity a) {
        return a.getPreferences(Context.MODE_PRIVATE);
    }

    static void tap(View v) {
        v.performClick();
        AppHost.idleUntil(() -> false, 100);
    }

    static boolean near(LatLng p, double lat, double lng, double tolerance) {
        // The tolerance is in degrees and applies to each axis separately, with a strict bound.
        return Math.abs(p.latitude - lat) < tolerance && Math.abs(p.longitude - lng) < tolerance;
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void start_opensDefaultCityWithNameIconAndCamera() throws Exception {
        // The server must already run here, because answerWithoutBody adds its context to
        // AppHost.server, which only startServer sets.
        AppHost.startServer();
        // an icon that the server does not have holds up nothing
        HttpContext missing = AppHost.answerWithoutBody("/img/korostyshiv_xdpi.png", 404, new AtomicInteger());
        MainActivity a;
        try {
            a = start();
        } finally {
            // The server is shared by all tests, so the 404 path is removed even if start throws.
            AppHost.server.removeContext(missing);
        }
        assertEquals("ЖИТОМИР", cityName(a));
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) a.findViewById(R.id.topMenuSelectCity)).getDrawable();
        assertNotNull(icon.getBitmap());
        CameraPosition camera = a.map.getCameraPosition();
        // The camera starts on the default city's point at zoom 13.
        assertTrue(near(camera.target, 50.2547, 28.6587, 1e-6));
        assertEquals(13f, camera.zoom, 0.01);
        // The saved city is its JSON, which holds the id and the region text loaded under the
        // ru-rRU locale.
        String saved = prefs(a).getString("city_selected", "");
        assertTrue(saved, saved.contains("\"id\":\"zhytomyr\"") && saved.contains("Житомирская обл."));
    }

    @Test
    public void chooseCity_switchesClearsAndRemembers() throws Exception {
        MainActivity a = start();
        tap(routeItem(a, "1"));
        // Vehicles arrive after the route is drawn, so the test waits for them.
        assertTrue(AppHost.idleUntil(() -> !markers(a, CityMapJobsTest::isVehicle).isEmpty(), 15000));
        assertFalse(markers(a, CityMapJobsTest::isStop).isEmpty());
        tap(a.findViewById(R.id.cityMapMenuLabel));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        List<View> rows = all(dialog.getWindow().getDecorView(), v -> "selectCityRow".equals(v.getTag()), new ArrayList<>());
        // Without a locale qualifier, the rows show the Ukrainian name and region, in that order
        // within each row.
        assertEquals(2, rows.size());
        assertEquals(List.of("Житомир", "Житомирська обл."), texts(rows.get(0)));
        assertEquals(List.of("Коростишів", "Житомирська обл."), texts(rows.get(1)));
        assertNotNull(((BitmapDrawable) ((ImageView) ((ViewGroup) rows.get(1)).getChildAt(0)).getDrawable()).getBitmap());

        tap(rows.get(1));
        assertFalse(dialog.isShowing());
        assertEquals("КОРОСТИШІВ", cityName(a));
        // Switching cities drops the old routes' lines and the selected strip.
        assertTrue(a.map.getPolylines().isEmpty());
        assertTrue(strip(a).isEmpty());
        assertTrue(near(a.map.getCameraPosition().target, 50.3187, 29.0567, 1e-6));
        // Every marker left lies within 0.05° of the new city's centre, so none of the old city's
        // markers remain.
        for (Marker m : a.map.getMarkers()) assertTrue(m.getTitle(), near(m.getPosition(), 50.3187, 29.0567, 0.05));
        assertTrue(prefs(a).getString("city_selected", "").contains("korostyshiv"));
        // The new city's type buttons appear once its routes load. It has none of type 1.
        assertTrue(AppHost.idleUntil(() -> a.findViewById(R.id.cityMapMenu03).getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, a.findViewById(R.id.cityMapMenu01).getVisibility());

        // After a restart, the chosen city, its icon and its route list come back, and the camera
        // is on that city again.
        MainActivity b = restart();
        assertEquals("КОРОСТИШІВ", cityName(b));
        assertNotNull(((BitmapDrawable) ((ImageView) b.findViewById(R.id.topMenuSelectCity)).getDrawable()).getBitmap());
        routeItem(b, "3");
        assertTrue(near(b.map.getCameraPosition().target, 50.3187, 29.0567, 1e-6));
    }

    @Test
    public void browseRoutesByType_panelsOpenOneAtATimeAndAreRemembered() throws Exception {
        MainActivity a = start();
        int[] buttons = {R.id.cityMapMenu00, R.id.cityMapMenu01, R.id.cityMapMenu02, R.id.cityMapMenu03, R.id.cityMapMenu04, R.id.cityMapMenu05};
        int[] panels = {R.id.cityRoutes0, R.id.cityRoutes1, R.id.cityRoutes2, R.id.cityRoutes3, R.id.cityRoutes4, R.id.cityRoutes5};
        // Index-aligned with buttons and panels: routes[i] lists the route numbers panel i shows,
        // in order.
        String[][] routes = {{"25", "12"}, {"2"}, {"1"}, {"4А"}, {}, {}};
        for (int i = 0; i < 6; i++) {
            // A type button shows only when its panel has routes.
            assertEquals(routes[i].length > 0 ? View.VISIBLE : View.GONE, a.findViewById(buttons[i]).getVisibility());
            List<String> shown = new ArrayList<>();
            for (View v : all(a.findViewById(panels[i]), v -> "cityRouteItem".equals(v.getTag()), new ArrayList<>())) shown.add(label(v).getText().toString());
            assertEquals(List.of(routes[i]), shown);
            assertEquals(View.GONE, a.findViewById(panels[i]).getVisibility());
        }
        tap(a.findViewById(R.id.cityMapMenu02));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cityRoutes2).getVisibility());
        tap(a.findViewById(R.id.cityMapMenu00));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cityRoutes0).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cityRoutes2).getVisibility());
        // Each panel's open state is saved under map_menu_city_<index>. The defaults are the
        // opposite of the expected values, so a missing key fails.
        assertTrue(prefs(a).getBoolean("map_menu_city_0", false));
        assertFalse(prefs(a).getBoolean("map_menu_city_2", true));
        tap(a.findViewById(R.id.cityRoutes0CloseButton));
        assertEquals(View.GONE, a.findViewById(R.id.cityRoutes0).getVisibility());
        tap(a.findViewById(R.id.cityMapMenu01));
        // A click on the map closes the open panel and saves it as closed.
        a.onMapClick(new LatLng(50.25, 28.66));
        assertEquals(View.GONE, a.findViewById(R.id.cityRoutes1).getVisibility());
        assertFalse(prefs(a).getBoolean("map_menu_city_1", true));

        tap(a.findViewById(R.id.cityMapMenu03));
        MainActivity b = restart();
        // The panel left open is opened again after a restart, and the others stay closed.
        assertEquals(View.VISIBLE, b.findViewById(R.id.cityRoutes3).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.cityRoutes0).getVisibility());
    }

    @Test
    public void selectRoutes_drawsCentresHighlightsDropsAndRestores() throws Exception {
        MainActivity a = start();
        View one = routeItem(a, "1"), two = routeItem(a, "2");
        tap(one);
        assertEquals("1*", stripText(a));
        assertEquals(HIGHLIGHTED, label(one).getCurrentTextColor());
        assertEquals(1, a.map.getPolylines().size());
        // The alpha B2 makes the route line partly transparent.
        assertEquals(0xB2E67800, a.map.getPolylines().get(0).getColor());
        assertEquals(6, a.map.getPolylines().get(0).getPoints().size());
        // The camera centres between (50.2544, 28.6583) and (50.271, 28.6887), about (50.2627,
        // 28.6735), within 1e-4°.
        assertTrue(near(a.map.getCameraPosition().target, (50.2544 + 50.271) / 2, (28.6583 + 28.6887) / 2, 1e-4));

        tap(two);
        assertEquals("1 2*", stripText(a));
        assertEquals(SELECTED, label(one).getCurrentTextColor());
        assertEquals(2, a.map.getPolylines().size());
        // Route 1 is selected but not highlighted, and this tap drops it from the strip and the
        // map.
        tap(one);
        assertEquals("2*", stripText(a));
        assertEquals(PLAIN, label(one).getCurrentTextColor());
        assertEquals(1, a.map.getPolylines().size());
        // The first tap selects and highlights route 1. The second tap drops it, which leaves
        // route 2 selected with nothing highlighted, as the next check shows.
        tap(one);
        tap(one);
        assertEquals("2", stripText(a));
        // With nothing highlighted, tapping the selected route 2 highlights it.
        tap(two);
        assertEquals("2*", stripText(a));
        assertEquals(1, a.map.getPolylines().size());
        // Both keys hold 1002, the id of route number 2, since it is then the only route selected.
        assertEquals("1002", prefs(a).getString("route_ids_selected0", ""));
        assertEquals("1002", prefs(a).getString("route_ids_selected1", ""));

        MainActivity b = restart();
        assertEquals("2*", stripText(b));
        assertEquals(HIGHLIGHTED, label(routeItem(b, "2")).getCurrentTextColor());
        assertEquals(1, b.map.getPolylines().size());
    }

    static void drag(View item, float dy) {
        long t = SystemClock.uptimeMillis();
        // The touch goes down at (10, 10). Each MOVE goes a fifth of dy further down, and UP lands
        // at 10 + dy.
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // several small MOVE events, as a finger gives
        for (int i = 1; i <= 5; i++) item.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10, 10 + dy * i / 5, 0));
        // The looper runs before the release, so the work posted during the moves happens first.
        AppHost.idleUntil(() -> false, 200);
        item.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
        AppHost.idleUntil(() -> false, 100);
    }

    @Test
    public void dropSelectedRouteByDragging_onlyPastHalfItsHeight() throws Exception {
        MainActivity a = start();
        tap(routeItem(a, "1"));
        tap(routeItem(a, "2"));
        // The wait gives the strip a layout, so its items have a height.
        AppHost.idleUntil(() -> false, 200);
        View item = strip(a).get(0);
        int h = item.getHeight();
        assertTrue(h > 0);
        // Dragging 40% of the height leaves the item where it is; the next drag of 60% drops route
        // 1, which is strip item 0.
        drag(item, h * 0.4f);
        assertEquals("1 2*", stripText(a));
        assertEquals(View.VISIBLE, item.getVisibility());
        drag(item, h * 0.6f);
        assertEquals("2*", stripText(a));
        assertEquals(1, a.map.getPolylines().size());
        assertEquals(PLAIN, label(routeItem(a, "1")).getCurrentTextColor());
        assertEquals("1002", prefs(a).getString("route_ids_selected0", ""));
    }

    static JsonArray vehiclesOnServer(int routeId) throws Exception {
        // Asks the server directly, sending the city cookie the app would send, for the vehicles
        // of route id p.
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.startServer() + "/data?t=2&p=" + routeId).openConnection();
        c.setRequestProperty("Cookie", "gts.web.city=zhytomyr");
        try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            // The reply has the shape {"data":[{"devices":[...]}]}, and this takes the first
            // entry's vehicles.
            return JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonArray("devices");
        }
    }

    static JsonObject vehicleAt(JsonArray vehicles, LatLng p) {
        for (JsonElement e : vehicles) {
            JsonObject loc = e.getAsJsonObject().getAsJsonObject("location");
            if (near(p, loc.get("lat").getAsDouble(), loc.get("lng").getAsDouble(), 0.001)) return e.getAsJsonObject();
        }
        throw new AssertionError("no vehicle at " + p);
    }

    @Test
    public void vehicles_standWhereReportedMoveOnRefreshAndShowPlateOnTap() throws Exception {
        MainActivity a = start();
        tap(routeItem(a, "1"));
        assertTrue(AppHost.idleUntil(() -> markers(a, CityMapJobsTest::isVehicle).size() == 2, 15000));
        // 1200 ms outlasts the one-second marker move, so the markers stand at their final points.
        AppHost.idleUntil(() -> false, 1200);
        // The route's two vehicles pass each other now and then: wait until their markers stand more than
        // twice vehicleAt's tolerance apart, so that neither can be taken for the other.
        assertTrue(AppHost.idleUntil(() -> {
            List<Marker> v = markers(a, CityMapJobsTest::isVehicle);
            // 0.002° is twice vehicleAt's 0.001° tolerance per axis.
            return !near(v.get(0).getPosition(), v.get(1).getPosition().latitude, v.get(1).getPosition().longitude, 0.002);
        }, 90000));
        List<Marker> before = markers(a, CityMapJobsTest::isVehicle);
        JsonArray server = vehiclesOnServer(1001);
        int[] width = new int[2];
        for (Marker m : before) {
            assertTrue(m.isVisible());
            // Slot 1 holds the icon width of a disabled vehicle and slot 0 the width of the other
            // vehicle.
            width[vehicleAt(server, m.getPosition()).get("disabled").getAsBoolean() ? 1 : 0] = m.getIcon().getBitmap().getWidth();
        }
        // A disabled vehicle's icon is 14 dp wider; at density 2 that is 28 px.
        assertEquals(Math.round(14 * a.getResources().getDisplayMetrics().density), width[1] - width[0]);

        tap(routeItem(a, "12"));
        // Selecting another route refreshes the vehicles, which replaces the old markers, so the
        // test waits until the first one is gone.
        assertTrue(AppHost.idleUntil(() -> !a.map.getMarkers().contains(before.get(0)), 5000));
        AppHost.idleUntil(() -> false, 1200);
        List<Marker> after = markers(a, CityMapJobsTest::isVehicle);
        assertEquals(2, after.size());
        server = vehiclesOnServer(1001);
        for (Marker m : after) vehicleAt(server, m.getPosition());
        // On refresh, the markers move to the server's newer positions.
        assertNotEquals(before.get(0).getPosition(), after.get(0).getPosition());

        Marker m = after.get(0);
        int height = m.getIcon().getBitmap().getHeight();
        // A tap redraws the vehicle as a new marker with a taller icon that shows the plate. The
        // new marker comes last in the map's list.
        assertTrue(a.onMarkerClick(m));
        List<Marker> shown = markers(a, CityMapJobsTest::isVehicle);
        assertFalse(shown.contains(m));
        Marker plate = shown.get(shown.size() - 1);
        assertTrue(plate.getIcon().getBitmap().getHeight() > height);
        a.onMarkerClick(plate);
        List<Marker> hidden = markers(a, CityMapJobsTest::isVehicle);
        // A second tap hides the plate and brings back the icon's first height.
        assertEquals(height, hidden.get(hidden.size() - 1).getIcon().getBitmap().getHeight());
    }

    static void zoom(MainActivity a, float zoom) {
        a.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.26, 28.67), zoom));
    }

    static boolean allVisible(List<Marker> markers, boolean visible) {
        for (Marker m : markers) if (m.isVisible() != visible) return false;
        // An empty list fails, so an empty filter cannot pass without checking anything.
        return !markers.isEmpty();
    }

    @Test
    public void stopsAndZoom_groupedStopsAndLevelsShowOrHideAndViewIsRemembered() throws Exception {
        MainActivity a = start();
        List<Marker> stops = markers(a, CityMapJobsTest::isStop);
        // Ten stop markers appear, because stops with the same centre share one marker.
        assertEquals(10, stops.size());
        List<String> titles = new ArrayList<>();
        for (Marker m : stops) titles.add(m.getTitle());
        assertTrue(titles.toString(), titles.contains("Майдан Соборний") && titles.contains("Корбутівка"));
        assertTrue(allVisible(stops, true));
        tap(routeItem(a, "1"));
        assertTrue(AppHost.idleUntil(() -> markers(a, CityMapJobsTest::isVehicle).size() == 2, 15000));

        // At zoom 12, stops hide but the route line stays; at zoom 10 the line and the vehicles
        // hide too; at zoom 16 everything shows again.
        zoom(a, 12);
        assertTrue(allVisible(markers(a, CityMapJobsTest::isStop), false));
        assertTrue(a.map.getPolylines().get(0).isVisible());
        zoom(a, 10);
        assertFalse(a.map.getPolylines().get(0).isVisible());
        assertTrue(allVisible(markers(a, CityMapJobsTest::isVehicle), false));
        zoom(a, 16);
        assertTrue(allVisible(markers(a, CityMapJobsTest::isStop), true));
        assertTrue(allVisible(markers(a, CityMapJobsTest::isVehicle), true));
        assertTrue(a.map.getPolylines().get(0).isVisible());

        MainActivity b = restart();
        // The camera's zoom and target are saved and restored on restart.
        assertEquals(16f, b.map.getCameraPosition().zoom, 0.01);
        assertTrue(near(b.map.getCameraPosition().target, 50.26, 28.67, 1e-6));
    }
}
