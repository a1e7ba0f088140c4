/*
 * Turns two latitude and longitude pairs, given in degrees, into a distance along the earth's
 * surface with one static method that keeps no state.
 */
package jp.tordenor.thebustime;

/** Great-circle distance between two points given in degrees. */
public class CalcDistance {
	/** Mean radius of the earth in miles. */
	private static final double EARTH_RADIUS = 3958.8;

	/** Distance in miles, by the haversine formula. */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// The atan2 of sqrt(a) and sqrt(1 - a) is half the central angle. For example, points one
		// degree of latitude apart give a ≈ 7.6e-5 and an angle of about 0.01745 rad, which times
		// 3958.8 is about 69.1 miles.
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
