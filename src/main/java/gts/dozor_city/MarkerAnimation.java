package gts.dozor_city;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker smoothly from where it stands to a new point.
 */
public class MarkerAnimation {
    private static final long DURATION = 1000;
    private static final long STEP = 16;

    /**
     * Steps run on the main thread for about a second, speeding up and then slowing down. The
     * last step puts the marker exactly on to.
     */
    public static void animateMarkerToGB(final Marker marker, final LatLng to,
                                         final LatLngInterpolator latLngInterpolator) {
        final LatLng from = marker.getPosition();
        final Handler handler = new Handler(Looper.getMainLooper());
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = (SystemClock.uptimeMillis() - start) / (float) DURATION;
                if (t < 1) {
                    marker.setPosition(latLngInterpolator.interpolate(interpolator.getInterpolation(t), from, to));
                    handler.postDelayed(this, STEP);
                } else {
                    marker.setPosition(to);
                }
            }
        });
    }
}
