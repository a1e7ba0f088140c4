// Stand-in for Google Maps (play-services-maps is not served here): only what the app calls.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Unlike the real class, there is no latLngBounds field.
     */
    public final LatLng nearLeft, nearRight, farLeft, farRight;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
    }
}
