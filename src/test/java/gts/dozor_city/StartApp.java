/*
 * Launches the app once under Robolectric and prints what it shows instead of asserting. The
 * launch intent depends on the link property, and a location property both grants location
 * permissions before start and feeds a GPS fix afterwards. The run then waits in stages: first for
 * any route-type button, then for the arrival view when a link was given, then three more seconds.
 * After that it prints the city label, each visible route panel and every shown hint or arrival
 * view, and saves the drawn window as a PNG.
 */
package gts.dozor_city;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command's launcher (not a test: the README's start command runs it alone). It starts
 * MainActivity against the server stand-in, optionally with the link of a QR code (-Dlink=...) and the
 * device's location fix (-Dlocation=lat,lng), lets the app load, prints what the screen shows and writes a PNG of the window (-Dpng=..., by default
 * target/screen.png). It never pauses the activity: onPause ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            // Permissions are granted before the activity starts, so its very first permission
            // check already passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        MainActivity activity = AppHost.start(intent).get();
        // Logs whatever AppHost.startServer returns, after the activity has been started.
        System.out.println("Server stand-in: " + AppHost.startServer());
        if (!location.isEmpty()) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // The location property has the form "lat,lng": for example "50.25,28.66" gives
            // latitude 50.25 and longitude 28.66, and a value without a comma throws
            // ArrayIndexOutOfBoundsException. The fix is stamped with the current time and 20 m
            // accuracy.
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            fix.setAccuracy(20);
            fix.setTime(System.currentTimeMillis());
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        }

        // The six buttons are looked up by name, from cityMapMenu00 to cityMapMenu05. Waiting up
        // to 60000 ms until any one of them is visible marks the city as loaded.
        View[] buttons = new View[6];
        for (int i = 0; i < 6; i++) buttons[i] = activity.findViewById(id(activity, "cityMapMenu0" + i));
        AppHost.idleUntil(() -> {
            for (View button : buttons) if (button.getVisibility() == View.VISIBLE) return true;
            return false;
        }, 60000);
        AppHost.idleUntil(() -> link.isEmpty() || activity.findViewById(R.id.arrivalView).isShown(), 20000);
        // A condition that is never true makes this a fixed three-second idle, which gives late
        // replies time to draw.
        AppHost.idleUntil(() -> false, 3000);

        System.out.println("City: " + StopsAndScreenJobsTest.texts(activity.findViewById(R.id.cityMapMenuLabel)));
        for (int i = 0; i < 6; i++) {
            if (buttons[i].getVisibility() != View.VISIBLE) continue;
            View panel = activity.findViewById(id(activity, "cityRoutes" + i));
            System.out.println("Route type button " + i + ", panel of routes: " + StopsAndScreenJobsTest.texts(panel));
        }
        for (View view : CityMapJobsTest.all(activity.getWindow().getDecorView(), v -> true, new ArrayList<>())) {
            // App resource ids carry 0x7f in the top byte; unset ids (-1 gives 0xff) and framework
            // ids are skipped, so getResourceEntryName only sees the app's own names.
            if ((view.getId() >>> 24) != 0x7f || !view.isShown()) continue;
            String name = activity.getResources().getResourceEntryName(view.getId());
            if (name.startsWith("msg") || name.equals("arrivalView")) System.out.println("On screen, " + name + ": " + StopsAndScreenJobsTest.texts(view));
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the configured 411x891 dp
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, and the printed path is
        // absolute.
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    /**
     * Returns 0 when no id has that name, and findViewById(0) then yields null.
     */
    private static int id(MainActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
