package gts.dozor_city;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The host's part for the tests and the launcher: starts the server stand-in once on a free port of
 * 127.0.0.1, points the app's settings at it, starts MainActivity under Robolectric as a device
 * would, and lets the main looper run while the app loads.
 */
public final class AppHost {
    private AppHost() {}

    /** The server stand-in that startServer started, for tests that have it answer otherwise for a while. */
    static HttpServer server;

    /** Starts the server stand-in unless the settings already point at one; returns its URL. */
    public static synchronized String startServer() throws IOException {
        if (System.getProperty("gts.dozor_city.url") == null) {
            server = StubServer.start(0);
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("gts.dozor_city.ads_url", url);
            System.setProperty("gts.dozor_city.maps_url", url);
            System.setProperty("gts.dozor_city.maps_api_key", "AIzaStandInKeyForTheLocalServer");
            System.setProperty("gts.dozor_city.url", url);
        }
        return System.getProperty("gts.dozor_city.url");
    }

    /** Has the server answer requests for path with the status and no body, counted in asked, until the context is removed. */
    static HttpContext answerWithoutBody(String path, int status, AtomicInteger asked) {
        return server.createContext(path, exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    /**
     * Creates, starts and resumes MainActivity with the intent, as the launcher of a device does. Each start
     * there is a new process with a Picasso of its own; here the Picasso of an earlier start is dropped, so
     * that no load it still holds (its looper's queue is cleared when a test ends) blocks a later one.
     */
    public static ActivityController<MainActivity> start(Intent intent) throws IOException {
        startServer();
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(PicassoProvider.class, "gts.dozor_city.com.squareup.picasso");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper, its clock following the real one, until done holds or millis pass. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
