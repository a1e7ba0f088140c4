/*
 * Holds one stop as plain mutable state: a text name and code, and a latitude and longitude in
 * degrees. No setter checks its value, so whatever a caller passes, null included, is stored as
 * given.
 */
package jp.tordenor.thebustime;

/** The stop chosen on the main screen: its name and code, and its position from the database. */
public class BusStop {
	/**
	 * Name and code start empty rather than null, so a new instance yields text before any setter
	 * runs.
	 */
	private String name = "";
	private String code = "";
	private double latitude;
	private double longitude;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
}
