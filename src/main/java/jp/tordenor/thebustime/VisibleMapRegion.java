/*
 * Turns the four corners of a map's visible region into a latitude and longitude bounding box.
 * Each getter takes the minimum or maximum of one coordinate over the near and far corners, so the
 * box covers the view even when the camera is tilted or rotated, and narrows the result to float.
 */
package jp.tordenor.thebustime;

import com.google.android.gms.maps.model.VisibleRegion;

public class VisibleMapRegion {

	VisibleRegion region;
	
	public VisibleMapRegion(VisibleRegion r) {
		region = r; 
	}
	
	public float minLat() { 
		return (float) Math.min(Math.min(region.nearLeft.latitude, region.nearRight.latitude), 
				Math.min(region.farLeft.latitude, region.farRight.latitude));
	}
	
	public float maxLat() {
		return (float) Math.max(Math.max(region.nearLeft.latitude, region.nearRight.latitude), 
				Math.max(region.farLeft.latitude, region.farRight.latitude)); 
	}
	
	public float minLon() {
		return (float) Math.min(Math.min(region.nearLeft.longitude, region.nearRight.longitude), 
				Math.min(region.farLeft.longitude, region.farRight.longitude)); 
	}
	
	public float maxLon() {
		return (float) Math.max(Math.max(region.nearLeft.longitude, region.nearRight.longitude), 
				Math.max(region.farLeft.longitude, region.farRight.longitude)); 
	}
}
