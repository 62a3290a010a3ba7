// Stand-in for the Maps SDK's CameraUpdateFactory: makes the camera moves the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    /**
     * Centers bounds and takes the largest zoom at which they fit in the view less padding pixels
     * on every side. A single point gets the map's largest zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height) {
                double west = Mercator.x(bounds.southwest.longitude);
                double east = Mercator.x(bounds.northeast.longitude);
                double north = Mercator.y(bounds.northeast.latitude);
                double south = Mercator.y(bounds.southwest.latitude);
                // Pixels the bounds take at zoom 0, where the world is 256 pixels wide.
                double boundsWidth = (east - west) * 256;
                double boundsHeight = (south - north) * 256;
                double zoomX = log2(Math.max(1, width - 2 * padding) / boundsWidth);
                double zoomY = log2(Math.max(1, height - 2 * padding) / boundsHeight);
                LatLng center = new LatLng(Mercator.latitude((north + south) / 2), Mercator.longitude((west + east) / 2));
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
