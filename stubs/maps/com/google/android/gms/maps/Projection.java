// Stand-in for Google Maps (play-services-maps is not served here): only what the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The visible region is the box around the camera target that a 512-pixel square map shows at the
 * camera's zoom: the world is 256 * 2^zoom pixels wide, so the box reaches 360 / 2^zoom degrees
 * each way.
 */
public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Tilt, bearing and the Mercator stretch are ignored, unlike the real projection.
        double half = 360 / Math.pow(2, camera.zoom);
        double lat = camera.target.latitude, lon = camera.target.longitude;
        return new VisibleRegion(new LatLng(lat - half, lon - half), new LatLng(lat - half, lon + half),
                new LatLng(lat + half, lon - half), new LatLng(lat + half, lon + half));
    }
}
