package gts.dozor_city;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.List;

/**
 * Map screen activity. Its one-time hint views show in a fixed order: each show method returns
 * while an earlier hint's DoShow flag is still true or a competing hint is on screen.
 */
public class MainActivity extends Activity
    implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener,
               OnMapReadyCallback,
               GoogleMap.OnCameraChangeListener,
               GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
               LocationListener {

    private boolean onSearchTab;
    private SharedPreferences preferences;
    private View topMenuCity;
    private View topMenuRoute;
    private View cityRouteZonesView;
    private View cityRoutes0View;
    private View cityRoutes1View;
    private View cityRoutes2View;
    private View cityRoutes3View;
    private View cityRoutes4View;
    private View cityRoutes5View;
    private List<Integer> routeIdsListSelected0;
    private View msgViewForSelectCity;
    private boolean msgViewForSelectCityDoShow;
    private View msgViewForCityMapMenu0;
    private boolean msgViewForCityMapMenu0DoShow;
    private View msgViewForCityMapMenu10;
    private boolean msgViewForCityMapMenu10DoShow;
    private View msgViewForCityMapMenu11;
    private boolean msgViewForCityMapMenu11DoShow;
    private View msgViewForArrival01;
    private View msgViewForArrival00;
    private boolean msgViewForArrival0DoShow;
    private View msgViewForArrival1;
    private boolean msgViewForArrival1DoShow;
    private int msgCounter;

    private void showMsgViewForSelectCity() {
        if (msgViewForSelectCityDoShow) {
            msgViewForSelectCity.setVisibility(View.VISIBLE);
        } 
    }

    private void hideMsgViewForSelectCity() {
        if (msgViewForSelectCity.getVisibility() == View.VISIBLE) {
            msgViewForSelectCityDoShow = false;
            msgViewForSelectCity.setVisibility(View.GONE);

            // This preference key is written whenever the hint is hidden, so its DoShow state can
            // be kept across launches.
            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_select_city_visible), true);
            editor.apply();

            // This runs after the flag is cleared, because showMsgViewForCityMapMenu0 returns at
            // once while msgViewForSelectCityDoShow is true.
            showMsgViewForCityMapMenu0();         
        }
    }

    private void showMsgViewForCityMapMenu0() {
        if (msgViewForSelectCityDoShow) return;
        if (!msgViewForCityMapMenu0DoShow) return;
        // This hint appears only while none of the six route panels is visible.
        if (cityRoutes0View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes1View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes2View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes3View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes4View.getVisibility() == View.VISIBLE) return;
        if (cityRoutes5View.getVisibility() == View.VISIBLE) return;

        msgViewForCityMapMenu0.setVisibility(View.VISIBLE);
    }

    private void hideMsgViewForCityMapMenu0() {
        if (msgViewForCityMapMenu0.getVisibility() == View.VISIBLE) {
            msgViewForCityMapMenu0DoShow = false;
            msgViewForCityMapMenu0.setVisibility(View.GONE);

            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu0_visible), true);
            editor.apply();
        }
    }

    private void showMsgViewForCityMapMenu10() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (!msgViewForCityMapMenu10DoShow) return;
        if (cityRouteZonesView.getVisibility() == View.VISIBLE) return;
        // This is the reverse of the menu 0 check: it returns unless at least one of the six route
        // panels is visible.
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

            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_0_visible), true);
            editor.apply();
        }
    }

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

            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_city_map_menu1_1_visible), true);
            editor.apply();
        }
    }

    private void showMsgViewForArrival0() {
        if (msgViewForSelectCityDoShow) return;
        if (msgViewForCityMapMenu0DoShow) return;
        if (msgViewForCityMapMenu10DoShow) return;
        if (msgViewForArrival1.getVisibility() == View.VISIBLE) return;
        if (!msgViewForArrival0DoShow) return;
        // This hint needs the route zones view visible, which is the opposite of the menu 1.0
        // condition.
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
     * Both orientation variants are hidden together, so rotating the screen cannot bring back the
     * other one.
     */
    private void hideMsgViewForArrival0() {
        if ((msgViewForArrival00.getVisibility() == View.VISIBLE)
            || (msgViewForArrival01.getVisibility() == View.VISIBLE)) {

            msgViewForArrival0DoShow = false;
            msgViewForArrival00.setVisibility(View.GONE);
            msgViewForArrival01.setVisibility(View.GONE);

            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_0_visible), true);
            // The flag for arrival 0 was just cleared, so only the arrival 1 flag decides this.
            // msgCounter rises only when the second of the two arrival hints goes away. For
            // example, hiding arrival 0 while arrival 1 is still pending writes no counter.
            if ((!msgViewForArrival0DoShow) && (!msgViewForArrival1DoShow)) {
                ++msgCounter;
                editor.putInt(getString(R.string.pref_key_msg_counter), msgCounter);
            }
            editor.apply();
        }
    }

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
     * With hideByForce true, the flag and preference are written even when the view is not
     * visible, so the hint is retired without ever having been shown.
     */
    private void hideMsgViewForArrival1(boolean hideByForce) {
        if (hideByForce || (msgViewForArrival1.getVisibility() == View.VISIBLE)) {
            msgViewForArrival1DoShow = false;
            msgViewForArrival1.setVisibility(View.GONE);

            android.content.SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_msg_for_arrival_1_visible), true);
            // This uses the same rule as hideMsgViewForArrival0, so the counter rises once the
            // later of the two arrival hints is hidden.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A missing key reads as false, so the city tab is the default. Calling onClick on the tab
        // view goes through the normal tab-switch handling.
        if (Boolean.valueOf(savedInstanceState.getBoolean("onSearchTab"))) {
            onClick(topMenuRoute);
        } else {
            onClick(topMenuCity);
        }
    }
}
