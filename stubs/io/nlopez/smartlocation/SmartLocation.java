// Stand-in for the location library's SmartLocation: a small working replacement on top of
// Android's LocationManager. with(context).location() asks whether location can be had (state())
// and takes fixes from the enabled GPS and network providers (start()).
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import io.nlopez.smartlocation.location.config.LocationParams;

public final class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return new LocationControl(manager);
    }

    public static final class LocationControl {
        private final LocationManager manager;
        private LocationParams params = LocationParams.NAVIGATION;
        private boolean oneFix;

        LocationControl(LocationManager manager) {
            this.manager = manager;
        }

        public LocationControl config(LocationParams params) {
            this.params = params;
            return this;
        }

        /**
         * Stops after the first fix.
         */
        public LocationControl oneFix() {
            oneFix = true;
            return this;
        }

        public LocationState state() {
            return new LocationState(manager);
        }

        /**
         * Asks every enabled provider, GPS and network, for fixes on the main thread. With
         * oneFix, the first fix from either ends all updates.
         */
        public void start(final OnLocationUpdatedListener listener) {
            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (oneFix) {
                        manager.removeUpdates(this);
                    }
                    listener.onLocationUpdated(location);
                }
            };
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, params.intervalMillis, params.distanceMeters,
                            locationListener, Looper.getMainLooper());
                }
            }
        }
    }

    public static final class LocationState {
        private final LocationManager manager;

        LocationState(LocationManager manager) {
            this.manager = manager;
        }

        /**
         * Whether location is switched on for the device as a whole.
         */
        public boolean locationServicesEnabled() {
            return manager.isLocationEnabled();
        }

        public boolean isAnyProviderAvailable() {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }
}
