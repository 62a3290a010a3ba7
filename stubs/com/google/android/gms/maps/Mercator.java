// Helper for the Maps SDK stand-ins (not part of the SDK): Web-Mercator math. x and y are fractions
// of the world square, 0 at the west and north edges and 1 at the east and south edges; at zoom z
// the world is 256 * 2^z pixels wide.
package com.google.android.gms.maps;

final class Mercator {

    private Mercator() {
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
