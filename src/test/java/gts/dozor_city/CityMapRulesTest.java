/*
 * Tests the number-list and colour parsers in Utilities, and how MainActivity's city map menu
 * sorts routes into panels and limits the route selection. The activity tests start and stop
 * MainActivity through a CityMapJobsTest instance and use that class's static view helpers. They
 * change route data and a private field after start-up, so the menu is rebuilt by reflection
 * before the check. The tearDown method passes to the host so that each test's activity is
 * destroyed.
 */
package gts.dozor_city;

import static gts.dozor_city.CityMapJobsTest.HIGHLIGHTED;
import static gts.dozor_city.CityMapJobsTest.PLAIN;
import static gts.dozor_city.CityMapJobsTest.all;
import static gts.dozor_city.CityMapJobsTest.label;
import static gts.dozor_city.CityMapJobsTest.prefs;
import static gts.dozor_city.CityMapJobsTest.routeItem;
import static gts.dozor_city.CityMapJobsTest.stripText;
import static gts.dozor_city.CityMapJobsTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CityMapRulesTest {
    /**
     * Used for its start and tearDown, so these tests get the same activity set-up as
     * CityMapJobsTest without extending it.
     */
    private final CityMapJobsTest host = new CityMapJobsTest();

    @After
    public void tearDown() {
        host.tearDown();
    }

    @Test
    public void utilitiesParseNumberLists() {
        // A non-numeric entry still takes its slot as 0; the " 2" case shows entries are not
        // trimmed, so a leading space also gives 0.
        assertArrayEquals(new int[] {1, 0, 3}, Utilities.stringToIntegerArray("1,x,3"));
        assertArrayEquals(new int[] {0, -4}, Utilities.stringToIntegerArray(" 2,-4"));
        // Trailing empty fields add no entries, unlike an inner bad entry, which keeps a zero
        // slot.
        assertArrayEquals(new int[] {1, 2}, Utilities.stringToIntegerArray("1,2,,"));
        assertArrayEquals(new int[0], Utilities.stringToIntegerArray(null));
        assertArrayEquals(new int[0], Utilities.stringToIntegerArray(""));
        // the delimiter is a regular expression: "|" splits between every character
        assertArrayEquals(new int[] {1, 0, 2}, Utilities.stringToIntegerArray("1|2", "|"));
        assertEquals(List.of(7, 8), Utilities.stringToIntegerList("7,8"));
        assertEquals(List.of(), Utilities.stringToIntegerList(null));
        assertArrayEquals(new double[] {50.25, 0, -28.5}, Utilities.stringToDoubleArray("50.25,n,-28.5"), 0);
        assertArrayEquals(new float[] {1.5f, 0f}, Utilities.stringToFloatArray("1.5;x", ";"), 0);
        assertArrayEquals(new double[0], Utilities.stringToDoubleArray(null), 0);
        // A null list gives null, whereas a null or empty string gives an empty array.
        assertNull(Utilities.listToIntegerArray(null));
        assertNull(Utilities.listToDoubleArray(null));
        // A null element cannot be unboxed into the int array, so the call throws.
        assertThrows(NullPointerException.class, () -> Utilities.listToIntegerArray(Arrays.asList(1, null)));
    }

    @Test
    public void utilitiesJoinNumberLists() {
        assertEquals("3,1,2", Utilities.toString(Utilities.stringToIntegerList("3,1,2")));
        assertEquals("50.2547,28.6587", Utilities.toString(Arrays.asList(50.2547, 28.6587)));
        assertEquals("1.5,2.0", Utilities.toString(Arrays.asList(1.5f, 2f)));
        // An empty or null list joins to null rather than to an empty string.
        assertNull(Utilities.toString(new ArrayList<Integer>()));
        assertNull(Utilities.toString((List<Integer>) null));
        // A list of strings is not joined and also gives null.
        assertNull(Utilities.toString(Arrays.asList("1", "2")));
        // Arrays differ from lists: an empty or null array joins to "".
        assertEquals("", Utilities.toString(new int[0]));
        assertEquals("", Utilities.toString((double[]) null));
        assertEquals("0;-1", Utilities.toString(new int[] {0, -1}, ";"));
        double[] point = {50.2547, -28.6587};
        // A double array written out and parsed back must match exactly, with a delta of 0.
        assertArrayEquals(point, Utilities.stringToDoubleArray(Utilities.toString(point)), 0);
    }

    @Test
    public void utilitiesColours() {
        // Red, green and blue become the low three bytes with opaque alpha: 255, 0, 10 gives FF,
        // 00, 0A under an FF top byte.
        assertEquals(0xFFFF000A, Utilities.stringToColor("255,0,10"));
        assertEquals(0xFF010203, Utilities.stringToColor("1,2,3"));
        // A fourth field is the alpha byte: 128 becomes 0x80 at the top.
        assertEquals(0x80FF000A, Utilities.stringToColor("255,0,10,128"));
        assertEquals(0x05FF000A, Utilities.stringToColor("255,0,10,5"));
        assertEquals(0xB2E67800, Utilities.stringToColor("230,120,0", "B2"));
        // A given alpha string wins over a fourth field: 16 is ignored and B2 is used.
        assertEquals(0xB2E67800, Utilities.stringToColor("230,120,0,16", "B2"));
        assertEquals(0xFFE67800, Utilities.stringToColor("230,120,0", ""));
        // With the alpha overload a null colour gives 0, while fewer than three fields or an empty
        // string throw.
        assertEquals(0, Utilities.stringToColor(null, "B2"));
        assertThrows(IllegalArgumentException.class, () -> Utilities.stringToColor("1,2"));
        assertThrows(IllegalArgumentException.class, () -> Utilities.stringToColor("1,2", "B2"));
        assertThrows(IllegalArgumentException.class, () -> Utilities.stringToColor(""));
    }

    /**
     * Collects, in the order that all returns them, the label texts of the views tagged as route
     * rows under the view with the given id.
     */
    static List<String> panel(MainActivity a, int id) {
        List<String> out = new ArrayList<>();
        for (View v : all(a.findViewById(id), v -> "cityRouteItem".equals(v.getTag()), new ArrayList<>())) out.add(label(v).getText().toString());
        return out;
    }

    @Test
    public void routesGoToThePanelOfTheirTypeTag() throws Exception {
        MainActivity a = host.start();
        // The route info texts carry numbers in braces. By the expected result, 1003 ends up only
        // under panel 4 and 1001 under panel 5, while 1002, 1004 and 1005 appear in no panel.
        a.routesList.getByKey(1003).info = "{2}{5}";
        a.routesList.getByKey(1001).info = "tram {6} line";
        a.routesList.getByKey(1002).info = "{7}";
        a.routesList.getByKey(1004).info = "{4}\n";
        a.routesList.getByKey(1005).info = "";
        // Both flags are set, yet only panel 4 shows; panel 0 stays gone because it has no routes.
        prefs(a).edit().putBoolean("map_menu_city_0", true).putBoolean("map_menu_city_4", true).commit();
        // The info texts are changed after start-up, so the private menu builder is run again to
        // apply them.
        Method rebuild = MainActivity.class.getDeclaredMethod("initializeCityMapMenu");
        rebuild.setAccessible(true);
        rebuild.invoke(a);

        int[] panels = {R.id.cityRoutes0, R.id.cityRoutes1, R.id.cityRoutes2, R.id.cityRoutes3, R.id.cityRoutes4, R.id.cityRoutes5};
        List<List<String>> shown = new ArrayList<>();
        for (int id : panels) shown.add(panel(a, id));
        assertEquals(List.of(List.of(), List.of(), List.of(), List.of(), List.of("25"), List.of("1")), shown);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cityMapMenu00).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cityMapMenu03).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cityMapMenu04).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cityMapMenu05).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cityRoutes0).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cityRoutes4).getVisibility());
    }

    @Test
    public void selectionKeepsAtMostTheLimitDroppingTheOldest() throws Exception {
        MainActivity a = host.start();
        // The limit is first checked against its resource, then lowered to 2 so that a third tap
        // overflows it.
        Field max = MainActivity.class.getDeclaredField("routesSelectedMax");
        max.setAccessible(true);
        assertEquals(a.getResources().getInteger(R.integer.routes_selected_max), max.getInt(a));
        max.setInt(a, 2);
        tap(routeItem(a, "1"));
        tap(routeItem(a, "2"));
        assertEquals("1 2*", stripText(a));
        tap(routeItem(a, "25"));
        // The third pick drops the oldest one, route 1, and only two route lines remain drawn.
        assertEquals("2 25*", stripText(a));
        assertEquals(2, a.map.getPolylines().size());
        assertEquals(PLAIN, label(routeItem(a, "1")).getCurrentTextColor());
        assertEquals("1002,1003", prefs(a).getString("route_ids_selected0", ""));
        assertEquals("1003", prefs(a).getString("route_ids_selected1", ""));
        // Picking a dropped route again adds it at the end and evicts the now oldest one, route 2;
        // the stored ids follow the same order.
        tap(routeItem(a, "1"));
        assertEquals("25 1*", stripText(a));
        assertEquals(HIGHLIGHTED, label(routeItem(a, "1")).getCurrentTextColor());
        assertEquals(PLAIN, label(routeItem(a, "2")).getCurrentTextColor());
        assertEquals("1003,1001", prefs(a).getString("route_ids_selected0", ""));
    }
}
