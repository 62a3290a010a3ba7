/*
 * Robolectric tests that start MainActivity through the StopsAndScreenJobsTest helper and check
 * three screen rules: arrival tables per route type, onboarding hints that come back over time,
 * and the connection notice. Each test first writes what it needs into the activity's shared
 * preferences or, by reflection, into the HTTPHelper fields, then sends HTTPHelper messages and
 * reads the views. Polling is paused with onPause wherever a test must control the data the screen
 * shows.
 */
package gts.dozor_city;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class StopsAndScreenRulesTest {
    private final StopsAndScreenJobsTest app = new StopsAndScreenJobsTest();

    @After
    public void close() {
        app.close();
    }

    /**
     * The same preference file the activity reads, in mode 0 (private); edits must be committed
     * before a start for the activity to see them.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /**
     * Skips child 0, the header row, and reads the second cell of each row; a route drawn in
     * 0xFFD84315 gets "*", so a highlighted "25" row gives "25*".
     */
    private static List<String> routes(ViewGroup table) {
        List<String> out = new ArrayList<>();
        for (int i = 1; i < table.getChildCount(); i++) {
            TextView name = (TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(1);
            out.add(name.getText() + (name.getCurrentTextColor() == 0xFFD84315 ? "*" : ""));
        }
        return out;
    }

    /**
     * deviceId keeps every arrival distinct, e.g. arrival(1005, 3) gets deviceId 10053 and time 3.
     */
    private static JSONDeviceArrival arrival(int routeId, int minutes) {
        JSONDeviceArrival arrival = new JSONDeviceArrival();
        arrival.routeId = routeId;
        arrival.deviceId = routeId * 10 + minutes;
        arrival.time = minutes;
        return arrival;
    }

    @Test
    public void arrivalTablesByRouteTypeHighlightedFirstWithinRowLimits() throws Exception {
        MainActivity activity = app.startLoaded();
        app.selectRoute(R.id.cityMapMenu00, R.id.cityRoutes0, "25");
        ViewGroup buses = (ViewGroup) app.v(R.id.arrivalViewBody0), trolleys = (ViewGroup) app.v(R.id.arrivalViewBody1),
                trams = (ViewGroup) app.v(R.id.arrivalViewBody2);
        activity.onMarkerClick(app.stop("Вокзал"));
        // Both tables must reach a header plus two rows within 20000 ms.
        assertTrue(AppHost.idleUntil(() -> buses.getChildCount() == 3 && trams.getChildCount() == 3, 20000));
        assertEquals(List.of("25*", "25"), routes(buses));
        assertEquals(List.of("1", "1"), routes(trams));
        assertEquals(VISIBLE, trams.getVisibility());
        assertEquals(GONE, trolleys.getVisibility());
        assertEquals(GONE, app.v(R.id.arrivalViewSpace1).getVisibility());

        HTTPHelper http = app.http();
        // Stops polling so that later refreshes draw only from routesArrival as set below.
        http.onPause(); // polling stops, so the tables show only the arrivals set below
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // Display height in pixels and the expected row count, counting the highlighted row.
        int[][] heightsAndRows = {{300, 3}, {800, 5}, {2000, 10}};
        for (int[] heightAndRows : heightsAndRows) {
            display.setHeight(heightAndRows[0]);
            JSONRoutesArrival arrivals = new JSONRoutesArrival();
            arrivals.a1 = new ArrayList<>();
            // Fourteen arrivals of one route are more than any limit here allows, so the height
            // alone decides how many rows appear.
            for (int minutes = 1; minutes <= 14; minutes++) arrivals.a1.add(arrival(1005, minutes));
            arrivals.a1.add(arrival(1003, 40));
            arrivals.a2 = new ArrayList<>(List.of(arrival(1002, 3)));
            arrivals.a3 = new ArrayList<>();
            // Replaced by reflection; MSG_REFRESH_ROUTES_ARRIVAL then redraws all tables from it.
            StopsAndScreenJobsTest.setField(http, "routesArrival", arrivals);
            app.send(HTTPHelper.MSG_REFRESH_ROUTES_ARRIVAL);
            List<String> rows = routes(buses);
            assertEquals(heightAndRows[1], rows.size());
            assertEquals("25*", rows.get(0));
            for (String row : rows.subList(1, rows.size())) assertEquals("12", row);
            assertEquals("1", ((TextView) ((ViewGroup) buses.getChildAt(2)).getChildAt(2)).getText().toString());
            // a3 is empty, so the trams table keeps only its header.
            assertEquals(1, trams.getChildCount());
            assertEquals(GONE, trolleys.getVisibility());
        }
        // The display is still 2000 pixels high, so the redraw again gives ten rows.
        app.send(HTTPHelper.MSG_REFRESH_ROUTES_ARRIVAL); // drawn again from the same arrivals
        assertEquals(List.of("25*", "12", "12", "12", "12", "12", "12", "12", "12", "12"), routes(buses));
    }

    @Test
    public void hintsWaitForTheEarlierOnes() throws Exception {
        app.startLoaded();
        app.close();
        // Marks the city hint as seen and opens city menu 0, so the routes list shows at once.
        prefs().edit().putBoolean("msg_for_select_city_visible", true).putBoolean("map_menu_city_0", true)
                .putLong("run_last_time", System.currentTimeMillis()).commit();
        app.startLoaded();
        assertEquals(VISIBLE, app.v(R.id.cityRoutes0).getVisibility());
        app.assertHints();
        StopsAndScreenJobsTest.click(StopsAndScreenJobsTest.rowOf(app.v(R.id.cityRoutes0), "25"));
        app.assertHints();
        app.close();

        // Only the first two hints count as seen, so the next hint waits for a route to be
        // selected.
        prefs().edit().clear().putBoolean("msg_for_select_city_visible", true).putBoolean("msg_for_city_map_menu0_visible", true)
                .putLong("run_last_time", System.currentTimeMillis()).commit();
        MainActivity activity = app.startLoaded();
        app.assertHints();
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // Sets the display to 800 by 400 pixels before a route is selected.
        display.setWidth(800);
        display.setHeight(400);
        app.selectRoute(R.id.cityMapMenu00, R.id.cityRoutes0, "25");
        app.assertHints(R.id.msgViewForCityMapMenu10);
        StopsAndScreenJobsTest.click(app.stripItem(0));
        app.assertHints(R.id.msgViewForArrival01);
    }

    /**
     * Marks five hints as seen, arrival_1 only when lastRoundDone, stores the round count and
     * backdates the last run by hoursAgo hours, then starts the app once. It returns true when the
     * start reset the city_map_menu0 flag; a missing key reads as true, so only a stored false
     * counts.
     */
    private boolean hintsReturn(long hoursAgo, int rounds, boolean lastRoundDone) throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        for (String hint : new String[]{"select_city", "city_map_menu0", "city_map_menu1_0", "city_map_menu1_1", "arrival_0"}) {
            editor.putBoolean("msg_for_" + hint + "_visible", true);
        }
        editor.putBoolean("msg_for_arrival_1_visible", lastRoundDone).putInt("msg_counter", rounds)
                .putLong("run_last_time", System.currentTimeMillis() - hoursAgo * 3600_000L).commit();
        app.start(new Intent(Intent.ACTION_MAIN));
        // Each start must write a fresh last-run time.
        assertTrue(prefs().getLong("run_last_time", 0) > System.currentTimeMillis() - 60_000);
        boolean back = !prefs().getBoolean("msg_for_city_map_menu0_visible", true);
        View hint = app.v(R.id.msgViewForCityMapMenu0);
        // When the hints come back, the menu hint must show within 20000 ms; otherwise a zero wait
        // checks that it is not showing.
        assertEquals(back, AppHost.idleUntil(() -> hint.getVisibility() == VISIBLE, back ? 20000 : 0));
        assertEquals(GONE, app.v(R.id.msgViewForSelectCity).getVisibility());
        app.close();
        return back;
    }

    @Test
    public void hintsReturnAfterADayUntilThreeRounds() throws Exception {
        // Cases: 25 hours, 2 rounds and last round done give true; 23 hours gives false; 3 rounds
        // gives false; an unfinished last round gives false; 192 hours with 3 rounds gives true
        // again.
        assertTrue(hintsReturn(25, 2, true));
        assertFalse(hintsReturn(23, 0, true));
        assertFalse(hintsReturn(25, 3, true));
        assertFalse(hintsReturn(25, 1, false));
        assertTrue(hintsReturn(24 * 8, 3, true));
    }

    /**
     * A devices-list refresh first hides the notice; then the last-data time is moved
     * secondsWithoutData back and a connect exception is sent. It returns the notice's first text,
     * or null while the notice stays hidden.
     */
    private String noticeAfter(HTTPHelper http, int secondsWithoutData) throws Exception {
        app.send(HTTPHelper.MSG_REFRESH_ROUTES_DEVICES_LIST);
        View notice = app.v(R.id.msgConnectError);
        assertEquals(GONE, notice.getVisibility());
        StopsAndScreenJobsTest.setField(http, "timeForLastRecivedData", System.currentTimeMillis() - secondsWithoutData * 1000L);
        app.send(HTTPHelper.MSG_CONNECT_EXCEPTION);
        return notice.getVisibility() == VISIBLE ? StopsAndScreenJobsTest.texts(notice).get(0) : null;
    }

    @Test
    public void connectionNoticeCountsMinutesThenFails() throws Exception {
        MainActivity activity = app.startLoaded();
        HTTPHelper http = app.http();
        http.onPause();
        // The cases show the thresholds: 60 seconds gives no notice, 61 shows "1" minute, 359
        // shows 5, and from 360 the failure text shows.
        assertNull(noticeAfter(http, 60));
        assertEquals(activity.getString(R.string.msg_wait_recive_data, 1), noticeAfter(http, 61));
        assertEquals(activity.getString(R.string.msg_wait_recive_data, 5), noticeAfter(http, 359));
        assertEquals(activity.getString(R.string.msg_connect_exception), noticeAfter(http, 360));
        View notice = app.v(R.id.msgConnectError);
        // A list load that starts leaves the failure notice showing; fresh arrivals hide it.
        for (int loading : new int[]{HTTPHelper.MSG_REFRESH_CITIES_LIST_START, HTTPHelper.MSG_REFRESH_ROUTES_LIST_START}) {
            app.send(loading);
            assertEquals(VISIBLE, notice.getVisibility());
            app.send(HTTPHelper.MSG_REFRESH_ROUTES_ARRIVAL);
            assertEquals(GONE, notice.getVisibility());
        }
        for (int data : new int[]{HTTPHelper.MSG_REFRESH_ROUTES_LIST_END, HTTPHelper.MSG_REFRESH_CITIES_LIST_END}) {
            // 150 seconds shows 2 minutes, and the end of each list load hides the notice.
            assertEquals(activity.getString(R.string.msg_wait_recive_data, 2), noticeAfter(http, 150));
            app.send(data);
            assertEquals(GONE, notice.getVisibility());
        }
    }
}
