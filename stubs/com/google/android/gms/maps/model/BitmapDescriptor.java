// Stand-in for the Maps SDK's BitmapDescriptor: a marker icon. It keeps the bitmap or the drawable
// resource id it was made from, so a test can tell which icon a marker got.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * The bitmap given to fromBitmap, or null for a resource icon.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The id given to fromResource, or 0 for a bitmap icon.
     */
    public int getResourceId() {
        return resourceId;
    }
}
