// Stand-in for the Maps SDK's Projection: what part of the world the map view shows, taken from the
// camera and the view's size in pixels with Web-Mercator math.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = Mercator.worldSize(camera.zoom);
        double centerX = Mercator.x(camera.target.longitude) * world;
        double centerY = Mercator.y(camera.target.latitude) * world;
        LatLng southwest = new LatLng(Mercator.latitude((centerY + height / 2.0) / world),
                Mercator.longitude((centerX - width / 2.0) / world));
        LatLng northeast = new LatLng(Mercator.latitude((centerY - height / 2.0) / world),
                Mercator.longitude((centerX + width / 2.0) / world));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
