// Stand-in for the location library's OnLocationUpdatedListener: gets the fixes asked for with
// SmartLocation.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {

    void onLocationUpdated(Location location);
}
