// Stand-in for Google Maps (play-services-maps is not served here): only what the app calls.
package com.google.android.gms.maps.model;

import java.util.List;

/** Takes the options' values when added, so the options can be changed and added again. */
public final class Marker {
    private final LatLng position;
    private final String title, snippet;
    private final BitmapDescriptor icon;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Stand-in only: the drawable resource of the marker's icon. */
    public int getIconResource() {
        return icon.resourceId;
    }

    public void remove() {
        map.remove(this);
    }
}
