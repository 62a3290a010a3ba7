/*
 * Robolectric tests of route search, saved trips, ads and the rate-the-app prompt in MainActivity.
 * Each test starts the activity through AppHost and waits until five routes are loaded; any
 * earlier activity is destroyed first, so a test can start again to check what survives a restart
 * in shared preferences. Start and end points are chosen through an address picker dialog, by
 * typed text, by a tap on the map or by the current location. Searches fill a RecyclerView of trip
 * cards, and the tests check which ride and walk polylines are on the map as cards are scrolled.
 * The static helpers find dialogs, list rows, markers and polylines.
 */
package gts.dozor_city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAndAdsJobsTest {
    /**
     * Holds the running activity so that start and tearDown can destroy it; the ads test clears it
     * after destroying by hand so it is not destroyed twice.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        stop(controller);
    }

    static void stop(ActivityController<MainActivity> controller) {
        if (controller != null) controller.destroy();
    }

    MainActivity start() throws Exception {
        // Destroying any earlier activity lets one test call start again to act as a restart.
        stop(controller);
        controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        // Five routes show the route data has loaded; the assert fails if this does not happen
        // within the 20000 bound.
        assertTrue(AppHost.idleUntil(() -> activity.routesList.size() == 5, 20000));
        return activity;
    }

    /**
     * The picker is taken as the most recent dialog shown after the click on the field.
     */
    static ListView openPicker(MainActivity activity, int field) {
        activity.findViewById(field).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        return picker.findViewById(R.id.addressList);
    }

    static void choose(ListView list, String row) {
        // Waiting for the expected first row keeps the click off rows left over from an earlier
        // query.
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && text(list, 0).equals(row), 20000));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    static String text(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
    }

    static void pick(MainActivity activity, int field, String query, String row) {
        ListView list = openPicker(activity, field);
        ((EditText) ((View) list.getParent()).findViewById(R.id.addressEditText)).setText(query);
        choose(list, row);
    }

    /**
     * Returns the last marker drawn with the given icon, or null if there is none; img_062 marks
     * the start point and img_061 the end point in these tests.
     */
    static Marker marker(MainActivity activity, int icon) {
        Marker found = null;
        for (Marker m : activity.map.getMarkers()) if (m.getIcon().getResourceId() == icon) found = m;
        return found;
    }

    static void chooseSecondCity(MainActivity activity) {
        activity.findViewById(R.id.topMenuSelectCity).performClick();
        View list = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
    }

    static String fieldText(MainActivity activity, int field) {
        return ((TextView) activity.findViewById(field)).getText().toString();
    }

    @Test
    public void routeSearchPoints() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.topMenuRoute).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabHost).getVisibility());

        pick(activity, R.id.textRouteStart, "житн", "Житній ринок");
        assertEquals("Житній ринок", fieldText(activity, R.id.textRouteStart));
        assertEquals(new LatLng(50.2579, 28.6621), marker(activity, R.drawable.img_062).getPosition());

        // of two texts typed in a row only the last one's addresses show; a text that the geocoder
        // finds nothing for shows none
        ListView typing = openPicker(activity, R.id.textRouteEnd);
        EditText typed = ((View) typing.getParent()).findViewById(R.id.addressEditText);
        typed.setText("Київська 77");
        typed.setText("Київська 33");
        assertTrue(AppHost.idleUntil(() -> typing.getAdapter() != null && typing.getAdapter().getCount() > 0
                && text(typing, 0).equals("вулиця Київська, 33"), 20000));
        // The never-true condition just idles for a second, so a late answer for the first text
        // would have time to arrive and would change the count.
        AppHost.idleUntil(() -> false, 1000);
        assertEquals(1, typing.getAdapter().getCount());
        typed.setText("Київська 777");
        // A text with no geocoder results must empty the list.
        assertTrue(AppHost.idleUntil(() -> typing.getAdapter().getCount() == 0, 20000));

        pick(activity, R.id.textRouteEnd, "Київська 77", "вулиця Київська, 77");
        assertEquals("вулиця Київська, 77", fieldText(activity, R.id.textRouteEnd));
        assertEquals(new LatLng(50.2612, 28.676), marker(activity, R.drawable.img_061).getPosition());

        ListView list = openPicker(activity, R.id.textRouteStart);
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.selectOnMap).performClick();
        // With map selection on, a tap far from any address brings the picker back with nothing
        // new to pick.
        activity.onMapClick(new LatLng(50.4, 28.3)); // no address near
        assertTrue(AppHost.idleUntil(picker::isShowing, 20000));
        // Pressing map selection again hides the picker until the next map tap.
        picker.findViewById(R.id.selectOnMap).performClick();
        assertFalse(picker.isShowing());
        activity.onMapClick(new LatLng(50.2663, 28.6885));
        assertTrue(AppHost.idleUntil(picker::isShowing, 20000));
        choose(list, "вулиця Вокзальна, 1");
        assertEquals("вулиця Вокзальна, 1", fieldText(activity, R.id.textRouteStart));

        // Permissions and an enabled GPS provider let the current-location button get the
        // simulated fix, which is then looked up as an address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        list = openPicker(activity, R.id.textRouteEnd);
        ShadowDialog.getLatestDialog().findViewById(R.id.useCurrentLocation).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.2318);
        here.setLongitude(28.7031);
        shadowOf(locationManager).simulateLocation(here);
        choose(list, "вулиця Корбутівська, 15");
        assertEquals("вулиця Корбутівська, 15", fieldText(activity, R.id.textRouteEnd));

        activity.findViewById(R.id.routesSwap).performClick();
        assertEquals("вулиця Корбутівська, 15", fieldText(activity, R.id.textRouteStart));
        assertEquals("вулиця Вокзальна, 1", fieldText(activity, R.id.textRouteEnd));
        // The markers follow the swapped points and sit at the chosen addresses, not at the tapped
        // or simulated positions.
        assertEquals(new LatLng(50.2317, 28.703), marker(activity, R.drawable.img_062).getPosition());
        assertEquals(new LatLng(50.2662, 28.6893), marker(activity, R.drawable.img_061).getPosition());

        // another city drops the points and their markers
        chooseSecondCity(activity);
        assertNull(marker(activity, R.drawable.img_062));
        assertNull(marker(activity, R.drawable.img_061));
        activity.findViewById(R.id.routeSearchGo).performClick();
        // With both points dropped, Go shows no progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    static void pickBothPoints(MainActivity activity) {
        pick(activity, R.id.textRouteStart, "Михайлівська", "вулиця Михайлівська, 4");
        pick(activity, R.id.textRouteEnd, "Київська 33", "вулиця Київська, 33");
    }

    static RecyclerView search(MainActivity activity) {
        RecyclerView cards = activity.findViewById(R.id.routesResultRecyclerView);
        activity.findViewById(R.id.routeSearchGo).performClick();
        assertTrue(AppHost.idleUntil(() -> cards.isShown() && cards.getChildCount() > 0, 20000));
        return cards;
    }

    /**
     * Concatenates the text of every TextView below the view, depth first, each followed by "|".
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String title(View card) {
        return ((TextView) card.findViewById(R.id.routeResultItemTitle)).getText().toString();
    }

    /**
     * Returns 0 when no route has that short name.
     */
    static int color(MainActivity activity, String shortName) {
        for (Route route : activity.routesList) if (route.shortName.equals(shortName)) return route.color;
        return 0;
    }

    static List<Polyline> lines(MainActivity activity, boolean walking) {
        List<Polyline> found = new ArrayList<>();
        // The tests treat lines coloured 0x88888888 as walking legs and all other lines as rides.
        for (Polyline line : activity.map.getPolylines()) if ((line.getColor() == 0x88888888) == walking) found.add(line);
        return found;
    }

    static String at(LatLng point) {
        // Locale.ROOT keeps a dot as the decimal mark, so the point strings compare the same under
        // any default locale.
        return String.format(Locale.ROOT, "%.4f,%.4f", point.latitude, point.longitude);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Test
    public void routeSearchTrips() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.topMenuRoute).performClick();
        pickBothPoints(activity);
        RecyclerView cards = search(activity);
        assertEquals(2, cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);
        assertEquals("8.0 грн", ((TextView) card.findViewById(R.id.routeResultItemPrice)).getText().toString());
        assertEquals("0.92 км", ((TextView) card.findViewById(R.id.routeResultItemLength)).getText().toString());
        assertEquals("21.0 хв", ((TextView) card.findViewById(R.id.routeResultItemTime)).getText().toString());
        // The drawn ride line takes the colour of the route named in the first card's title.
        assertEquals(color(activity, title(card)), lines(activity, false).get(0).getColor());
        // Walk lines arrive after the ride line, so the test waits for them; each walk is checked
        // by its first two points.
        assertTrue(AppHost.idleUntil(() -> lines(activity, true).size() >= 2, 20000));
        List<String> walks = new ArrayList<>();
        for (Polyline line : lines(activity, true)) walks.add(at(line.getPoints().get(0)) + " " + at(line.getPoints().get(1)));
        assertTrue(walks.contains("50.2550,28.6610 50.2544,28.6583"));
        assertTrue(walks.contains("50.2579,28.6621 50.2575,28.6655"));

        cards.smoothScrollToPosition(1);
        assertTrue(AppHost.idleUntil(() -> rideShows(activity, cards, 1), 20000));
        // Moving to the second card replaces the first trip's ride line, so only one remains.
        assertEquals(1, lines(activity, false).size());
        ListView steps = cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stepsList);
        // The six steps are the start address, a walk, two stops, a walk and the end address.
        assertEquals(6, steps.getAdapter().getCount());
        assertEquals("вулиця Михайлівська, 4", text(steps, 0));
        // The walk rows are filled in once the walks are known, so the test waits for them.
        assertTrue(AppHost.idleUntil(() -> text(steps, 1).equals("203 м, 2 хв") && text(steps, 4).equals("246 м, 2 хв"), 20000));
        assertEquals("Майдан Соборний", text(steps, 2));
        assertEquals("Житній ринок", text(steps, 3));
        assertEquals("вулиця Київська, 33", text(steps, 5));
        // Tapping a stop row moves the camera to that stop, which is also where the first walk
        // ends.
        steps.performItemClick(null, 2, 0);
        assertEquals(new LatLng(50.2544, 28.6583), activity.map.getCameraPosition().target);

        // walk lines that come back after another trip was drawn stay off the map
        HttpServer twin = StubServer.start(0);
        CountDownLatch held = new CountDownLatch(1);
        HttpContext directions = AppHost.server.createContext("/maps/api/directions/json", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = new URL("http://127.0.0.1:" + twin.getAddress().getPort() + exchange.getRequestURI()).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            cards.smoothScrollToPosition(0);
            assertTrue(AppHost.idleUntil(() -> rideShows(activity, cards, 0), 20000));
            cards.smoothScrollToPosition(1);
            assertTrue(AppHost.idleUntil(() -> rideShows(activity, cards, 1), 20000));
            // The held walks for both cards are released only after the second card is showing
            // again.
            held.countDown();
            assertTrue(AppHost.idleUntil(() -> lines(activity, true).size() >= 2, 20000));
            // An extra second lets the late answers for the other card arrive before the count is
            // checked.
            AppHost.idleUntil(() -> false, 1000);
        } finally {
            // Removing the handler and stopping the twin in finally returns later requests to the
            // normal handler even if an assert above fails.
            AppHost.server.removeContext(directions);
            twin.stop(0);
        }
        // Exactly two walk lines show that the late answers for the card no longer shown were not
        // drawn.
        assertEquals(2, lines(activity, true).size());

        // a new search shows and draws its first trip; scrolling to the second card draws that one
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(0).performClick();
        activity.findViewById(R.id.routeSearchGo).performClick();
        assertTrue(AppHost.idleUntil(() -> cards.isShown() && rideShows(activity, cards, 0), 20000));
        // The new results start at the first card even though the second was showing before.
        assertEquals(0, ((LinearLayoutManager) cards.getLayoutManager()).findFirstVisibleItemPosition());
        cards.smoothScrollToPosition(1);
        assertTrue(AppHost.idleUntil(() -> rideShows(activity, cards, 1), 20000));
    }

    static boolean rideShows(MainActivity activity, RecyclerView cards, int card) {
        RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(card);
        List<Polyline> rides = lines(activity, false);
        // Matches by colour only, so it cannot tell apart two routes that share a colour.
        return holder != null && !rides.isEmpty() && rides.get(0).getColor() == color(activity, title(holder.itemView));
    }

    /** Opens the search's stored tab once the saved trips are read; returns the cards. */
    static RecyclerView openStoredTrips(MainActivity activity) {
        activity.findViewById(R.id.topMenuRoute).performClick();
        TabWidget tabs = ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget();
        assertTrue(AppHost.idleUntil(() -> tabs.getChildTabViewAt(2).isEnabled(), 20000));
        tabs.getChildTabViewAt(2).performClick();
        return activity.findViewById(R.id.routesResultRecyclerView);
    }

    @Test
    public void savedTrips() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.topMenuRoute).performClick();
        pickBothPoints(activity);
        View card = search(activity).getChildAt(0);
        String saved = title(card);
        // The toggle stores the trip at once and enables the stored tab.
        card.findViewById(R.id.routeStoreToggle).performClick();
        assertEquals(1, prefs(activity).getInt("numberOfRoutes", 0));
        assertTrue(((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(2).isEnabled());

        // The restarted activity reads the saved trip back from preferences.
        MainActivity again = start();
        RecyclerView cards = openStoredTrips(again);
        assertTrue(AppHost.idleUntil(() -> cards.getChildCount() == 1, 20000));
        assertEquals(saved, title(cards.getChildAt(0)));
        assertEquals("вулиця Михайлівська, 4", text(cards.getChildAt(0).findViewById(R.id.stepsList), 0));

        cards.getChildAt(0).findViewById(R.id.routeStoreToggle).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.delete_route_request), shadowOf(ask).getMessage().toString());
        assertTrue(prefs(again).contains("route1"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's handler run before the stored key is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs(again).contains("route1"));
        assertTrue(AppHost.idleUntil(() -> cards.getChildCount() == 0, 20000));

        // trips stored before the server dropped their last route or their change stop still show and draw
        prefs(again).edit().putInt("numberOfRoutes", 3)
                .putString("route2", SearchAndAdsRulesTest.trip("gone").replace("rIE:1001", "rIE:1099"))
                .putString("route3", SearchAndAdsRulesTest.trip("moved").replace("rIE:1001", "rIE:1002,trs:[1001,1002],tzs:[199,198]"))
                .commit();
        // A third start reads the two trips written straight into preferences above.
        MainActivity third = start();
        RecyclerView stored = openStoredTrips(third);
        assertTrue(AppHost.idleUntil(() -> stored.findViewHolderForAdapterPosition(0) != null, 20000));
        // The text given to trip shows as that card's first step.
        assertEquals("gone", text(stored.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stepsList), 0));
        stored.smoothScrollToPosition(1);
        assertTrue(AppHost.idleUntil(() -> stored.findViewHolderForAdapterPosition(1) != null && lines(third, false).size() == 2, 20000));
        assertEquals(color(third, "1"), lines(third, false).get(0).getColor());
        // The second stored card draws two ride lines; the first has route 1's colour and only two
        // points.
        assertEquals(2, lines(third, false).get(0).getPoints().size());
    }

    @Test
    public void ads() throws Exception {
        MainActivity activity = start();
        ImageView banner = activity.findViewById(R.id.customAdView);
        TextView network = activity.findViewById(R.id.adView);
        // The banner is shown and the network ad view is gone for the first city.
        assertTrue(AppHost.idleUntil(() -> banner.isShown() && banner.getDrawable() != null, 20000));
        assertEquals(View.GONE, network.getVisibility());
        // Kept so that a later change of listener shows the banner has moved on to another ad.
        View.OnClickListener first = shadowOf(banner).getOnClickListener();

        ShadowActivity shadow = shadowOf(activity);
        // A full-screen ad is started for a result, and adIndicator stays set while it shows.
        assertTrue(AppHost.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, 20000));
        ShadowActivity.IntentForResult full = shadow.getNextStartedActivityForResult();
        assertEquals(AdsActivity.class.getName(), full.intent.getComponent().getClassName());
        assertEquals(10000, full.intent.getIntExtra("interval", 0));
        assertTrue(activity.adIndicator);
        AdsActivity ad = Robolectric.buildActivity(AdsActivity.class, full.intent).setup().get();
        ad.findViewById(R.id.adsImage).performClick();
        assertEquals("https://example.com/zhytomyr/full", shadowOf(ad).getNextStartedActivity().getDataString());
        // The ad stays open at 9900 ms and finishes at 10000 ms, matching the interval extra, with
        // RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // Passing the result back clears adIndicator.
        shadow.receiveResult(full.intent, Activity.RESULT_OK, null);
        assertFalse(activity.adIndicator);

        assertTrue(AppHost.idleUntil(() -> shadowOf(banner).getOnClickListener() != first, 20000));
        banner.performClick();
        ShadowActivity.IntentForResult link = shadow.getNextStartedActivityForResult();
        assertEquals(1, link.requestCode);
        // Either link is accepted because which banner is current when clicked is not fixed.
        assertTrue(List.of("http://example.com/zhytomyr/spring", "https://example.com/zhytomyr/cafe").contains(link.intent.getDataString()));
        assertTrue(activity.adIndicator);

        // The second city shows the network ad view instead of the banner.
        chooseSecondCity(activity);
        assertTrue(AppHost.idleUntil(() -> network.isShown(), 20000));
        assertEquals("Ad", network.getText().toString());
        assertEquals(View.GONE, banner.getVisibility());

        controller.destroy();
        controller = null;
        // After destroy, both timers must be cancelled; Timer.schedule on a cancelled timer throws
        // IllegalStateException.
        for (Timer timer : new Timer[] {activity.adTimer, activity.bannerAdTimer}) {
            assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
                public void run() {}
            }, 0));
        }
    }

    @Test
    public void rateTheApp() throws Exception {
        // Five launches show no dialog; the sixth must show the rate prompt.
        for (int i = 1; i <= 5; i++) {
            AppHost.start(new Intent(Intent.ACTION_MAIN)).destroy();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_us_title), shadowOf(rate).getTitle().toString());
        // Accepting opens the app's store page and stores the rated flag.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        assertEquals("market://details?id=gts.dozor_city", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(prefs(activity).getBoolean("rated", false));
    }
}
