// Stand-in for the location library's LocationParams: how often and after what distance to ask
// Android's LocationManager for fixes.
package io.nlopez.smartlocation.location.config;

public final class LocationParams {
    /**
     * Frequent, precise fixes for following a moving user.
     */
    public static final LocationParams NAVIGATION = new LocationParams(500, 0);

    public final long intervalMillis;
    public final float distanceMeters;

    private LocationParams(long intervalMillis, float distanceMeters) {
        this.intervalMillis = intervalMillis;
        this.distanceMeters = distanceMeters;
    }
}
