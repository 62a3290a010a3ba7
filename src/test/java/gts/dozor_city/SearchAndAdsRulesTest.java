/*
 * Robolectric tests drive the route-search tab and the rate-the-app dialog through real clicks,
 * then check views, dialogs, toasts and shared preferences. Trip tests start the app through
 * searchTab, which waits for five routes before opening the route tab. Helpers imported from
 * SearchAndAdsJobsTest pick points, run a search and read card texts. Dialogs are answered through
 * answer, which clicks a button and drains the main looper so follow-up dialogs, toasts and
 * preference writes exist before the next assertion. The controller is kept in a field so tearDown
 * can stop whatever searchTab started.
 */
package gts.dozor_city;

import static gts.dozor_city.SearchAndAdsJobsTest.pick;
import static gts.dozor_city.SearchAndAdsJobsTest.pickBothPoints;
import static gts.dozor_city.SearchAndAdsJobsTest.prefs;
import static gts.dozor_city.SearchAndAdsJobsTest.text;
import static gts.dozor_city.SearchAndAdsJobsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAndAdsRulesTest {
    /**
     * Set only by searchTab; tests that build a bare Activity leave it null, and tearDown hands it
     * to SearchAndAdsJobsTest.stop either way.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        SearchAndAdsJobsTest.stop(controller);
    }

    /**
     * Polls for up to 20000 ms until routesList holds exactly five routes, and fails the test if
     * they never arrive; only then is the route menu opened.
     */
    private MainActivity searchTab() throws Exception {
        controller = AppHost.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        assertTrue(AppHost.idleUntil(() -> activity.routesList.size() == 5, 20000));
        activity.findViewById(R.id.topMenuRoute).performClick();
        return activity;
    }

    /**
     * Answers the alert dialog that ShadowAlertDialog recorded last; if none was shown, the lookup
     * yields null and the click throws.
     */
    private static AlertDialog answer(int button) {
        return answer(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    /**
     * Idling the main looper after the click lets anything the button's listener posts, such as a
     * second dialog or a toast, appear before the caller looks for it. The dialog is returned so
     * callers can check whether it closed.
     */
    private static AlertDialog answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static TabWidget tabs(MainActivity activity) {
        return ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget();
    }

    /**
     * Builds a stored trip in the text form the tests write under "routeN" keys: every trip has
     * the same two points a and b, and name fills both realStartName and realEndName, so a card's
     * first step row shows it.
     */
    static String trip(String name) {
        String a = "{lat:50.2544,lng:28.6583}", b = "{lat:50.2579,lng:28.6621}";
        return "{rIS:1001,rIE:1001,zIS:101,zIE:102,ptS:" + a + ",ptE:" + b + ",pts:[" + a + "," + b + "],realStart:" + a
                + ",realEnd:" + b + ",realStartName:'" + name + "',realEndName:'" + name + "'}";
    }

    @Test
    public void rateDialogShowsOnTheSixthCountOnlyAndStoresItsAnswers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = prefs(activity);
        RateApp rate = new RateApp(activity);
        // Five calls only raise the counter "lt1" to 5 and build no dialog.
        for (int i = 0; i < 5; i++) rate.showRateDialog();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The sixth call takes the counter to 6 and shows a dialog the user cannot cancel.
        rate.showRateDialog();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(shadowOf(ask).isCancelable());
        assertEquals(6, prefs.getInt("lt1", 0));
        // Clearing ShadowAlertDialog's record makes the next assertNull test only the seventh
        // call, which counts to 7 but shows nothing.
        ShadowAlertDialog.reset();
        rate.showRateDialog();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(7, prefs.getInt("lt1", 0));

        // Declining the first dialog opens a second one titled rate_us_proposition; declining that
        // too stores no "rated" flag and shows no toast.
        answer(ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.rate_us_proposition), shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getTitle().toString());
        assertFalse(prefs.contains("rated"));
        assertNull(ShadowToast.getLatestToast());

        // Resetting the counter to 5 makes the next call the sixth again; answering no and then
        // yes stores rated=true and shows the rate_us_thanks toast.
        prefs.edit().putInt("lt1", 5).commit();
        rate.showRateDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.rate_us_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("rated", false));

        // With checkActivities(true), starting an intent that no activity resolves throws instead
        // of being recorded. A yes on the first dialog must still close it and store "rated", and
        // no activity may be recorded as started.
        prefs.edit().clear().putInt("lt1", 5).commit();
        shadowOf(activity.getApplication()).checkActivities(true);
        rate.showRateDialog();
        assertFalse(answer(DialogInterface.BUTTON_POSITIVE).isShowing());
        assertTrue(prefs.getBoolean("rated", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTripsAreKeyedByAnEverRisingCountAndRemovedByTheirKey() throws Exception {
        SharedPreferences prefs = prefs(RuntimeEnvironment.getApplication());
        // The count is 3 while keys 1, 3 and 4 exist; only route1 and route3 fall within the
        // count, so the stored tab shows two cards and route4 is ignored.
        prefs.edit().putInt("numberOfRoutes", 3).putString("route1", trip("first")).putString("route3", trip("third"))
                .putString("route4", trip("beyond the count")).commit();
        MainActivity activity = searchTab();
        TabWidget tabs = tabs(activity);
        // Tab index 2 lists stored trips; the test waits until it becomes enabled before clicking
        // it.
        assertTrue(AppHost.idleUntil(() -> tabs.getChildTabViewAt(2).isEnabled(), 20000));
        tabs.getChildTabViewAt(2).performClick();
        RecyclerView cards = activity.findViewById(R.id.routesResultRecyclerView);
        assertTrue(AppHost.idleUntil(() -> cards.getAdapter().getItemCount() == 2, 20000));
        // The second card may not be bound yet, so the test scrolls to it and waits for its view
        // holder.
        cards.scrollToPosition(1);
        assertTrue(AppHost.idleUntil(() -> cards.findViewHolderForAdapterPosition(1) != null, 20000));
        View third = cards.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("third", text(third.findViewById(R.id.stepsList), 0));

        // A yes on the confirmation removes route3 by its own key but leaves numberOfRoutes at 3,
        // so a later save cannot reuse a lower number.
        third.findViewById(R.id.routeStoreToggle).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("route3"));
        assertTrue(prefs.contains("route1"));
        assertEquals(3, prefs.getInt("numberOfRoutes", 0));
        // Once route3 is gone the remaining card is rebound at position 0 and still reads "first".
        assertTrue(AppHost.idleUntil(() -> cards.findViewHolderForAdapterPosition(0) != null, 20000));
        assertEquals("first", text(cards.getChildAt(0).findViewById(R.id.stepsList), 0));
        // Answering no keeps route1 in the preferences, yet the card still leaves the list, so one
        // card remains.
        cards.getChildAt(0).findViewById(R.id.routeStoreToggle).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(prefs.contains("route1"));
        assertEquals(1, cards.getAdapter().getItemCount());

        // A freshly found trip is saved under the next number: the count goes from 3 to 4 and the
        // trip is written to route4, replacing the entry that was ignored at the start.
        tabs.getChildTabViewAt(0).performClick();
        pickBothPoints(activity);
        SearchAndAdsJobsTest.search(activity).getChildAt(0).findViewById(R.id.routeStoreToggle).performClick();
        assertEquals(4, prefs.getInt("numberOfRoutes", 0));
        assertTrue(prefs.getString("route4", "").contains("вулиця Михайлівська, 4"));
    }

    @Test
    public void searchNeedsBothPointsFollowsSwapAndTypeTogglesAndSaysWhenNothingIsFound() throws Exception {
        MainActivity activity = searchTab();
        TabWidget tabs = tabs(activity);
        // Both result tabs, 1 and 2, start disabled before any search.
        assertFalse(tabs.getChildTabViewAt(1).isEnabled());
        assertFalse(tabs.getChildTabViewAt(2).isEnabled());
        // With only the start point picked, Go shows no progress dialog even after a second of
        // idling, and the results tab stays disabled.
        pick(activity, R.id.textRouteStart, "Михайлівська", "вулиця Михайлівська, 4");
        activity.findViewById(R.id.routeSearchGo).performClick();
        // The condition is never true, so idleUntil simply runs the looper for the full 1000 ms.
        AppHost.idleUntil(() -> false, 1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(tabs.getChildTabViewAt(1).isEnabled());

        pick(activity, R.id.textRouteEnd, "Київська 33", "вулиця Київська, 33");
        // After the swap, the found route's first step is Київська 33, the point that was picked
        // as the end.
        activity.findViewById(R.id.routesSwap).performClick();
        // The type-1 toggle is clicked before searching; the search then returns a single card
        // numbered "1".
        activity.findViewById(R.id.routeSearchType1).performClick();
        RecyclerView cards = SearchAndAdsJobsTest.search(activity);
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("1", title(cards.getChildAt(0)));
        ListView steps = cards.getChildAt(0).findViewById(R.id.stepsList);
        assertEquals("вулиця Київська, 33", text(steps, 0));
        assertEquals("Житній ринок", text(steps, 2));
        assertEquals("Майдан Соборний", text(steps, 3));

        tabs.getChildTabViewAt(0).performClick();
        // Clicking the other four type toggles gives a combination with no results. A progress
        // dialog shows while the search runs; after the not-found toast appears, the dialog is no
        // longer showing.
        for (int id : new int[] {R.id.routeSearchType0, R.id.routeSearchType2, R.id.routeSearchType3, R.id.routeSearchType4}) {
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.routeSearchGo).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        String notFound = activity.getString(R.string.search_routes_not_found);
        assertTrue(AppHost.idleUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(progress.isShowing());
    }

    @Test
    public void aTripWithAChangeListsBothRoutesFaresAndLegs() throws Exception {
        MainActivity activity = searchTab();
        pick(activity, R.id.textRouteStart, "Богун", "Богунія");
        pick(activity, R.id.textRouteEnd, "Корбут", "Корбутівка");
        RecyclerView cards = SearchAndAdsJobsTest.search(activity);
        assertEquals(1, cards.getAdapter().getItemCount());
        View card = cards.getChildAt(0);
        // The header's texts joined with '|' name both legs in order: route "2", then route "4А".
        assertEquals("2|4А|", SearchAndAdsJobsTest.texts(card.findViewById(R.id.routeResultHeaderHolder)));
        // The card shows one fare for the whole trip, including the change.
        assertEquals("20.0 грн", ((TextView) card.findViewById(R.id.routeResultItemPrice)).getText().toString());
        ListView steps = card.findViewById(R.id.stepsList);
        // There are nine step rows, and the change stop appears at both row 3 and row 5: once
        // where the first ride ends and once where the second begins.
        assertEquals(9, steps.getAdapter().getCount());
        assertEquals("Майдан Соборний", text(steps, 3));
        assertEquals("Майдан Соборний", text(steps, 5));
        assertEquals("Корбутівка", text(steps, 6));
        // There is one polyline per ride, each in its own route's color, taken in ride order.
        List<Polyline> rides = SearchAndAdsJobsTest.lines(activity, false);
        assertEquals(2, rides.size());
        assertEquals(SearchAndAdsJobsTest.color(activity, "2"), rides.get(0).getColor());
        assertEquals(SearchAndAdsJobsTest.color(activity, "4А"), rides.get(1).getColor());
        // These are the same coordinates as point a in trip; the first ride's last point and the
        // second ride's first point must both equal it.
        LatLng change = new LatLng(50.2544, 28.6583);
        assertEquals(change, rides.get(0).getPoints().get(rides.get(0).getPoints().size() - 1));
        assertEquals(change, rides.get(1).getPoints().get(0));
        assertEquals(new LatLng(50.231, 28.704), rides.get(1).getPoints().get(rides.get(1).getPoints().size() - 1));
    }
}
