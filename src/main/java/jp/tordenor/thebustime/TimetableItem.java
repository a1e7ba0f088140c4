/*
 * A mutable holder for one arrival: route, stop time, headsign, vehicle, vehicle position and
 * route shape, all as strings. Callers parse numbers themselves. The tests read departure to order
 * rows, and route, vehicle and shape to pick a row and open the map.
 */
package jp.tordenor.thebustime;

/**
 * One arrival row as XmlParserUtil reads it from the arrivals service. Every value is kept as the
 * text the service sent.
 */
public class TimetableItem {
	/**
	 * Every field starts as "" so a row that lacks a value still returns text rather than null,
	 * unless a setter is handed null.
	 */
	private String busNumber = "";	// route
	private String departure = "";	// stop time, e.g. "1:05 PM"
	private String sign = "";		// headsign
	private String vehicle = "";	// vehicle number, "???" when none is assigned
	private String latitude = "";	// vehicle position, "0" when unknown
	private String longitude = "";
	private String shape = "";		// shape_id of the route

	public String getBusNumber() { return busNumber; }
	public void setBusNumber(String busNumber) { this.busNumber = busNumber; }
	public String getDeparture() { return departure; }
	public void setDeparture(String departure) { this.departure = departure; }
	public String getSign() { return sign; }
	public void setSign(String sign) { this.sign = sign; }
	public String getVehicle() { return vehicle; }
	public void setVehicle(String vehicle) { this.vehicle = vehicle; }
	public String getLatitude() { return latitude; }
	public void setLatitude(String latitude) { this.latitude = latitude; }
	public String getLongitude() { return longitude; }
	public void setLongitude(String longitude) { this.longitude = longitude; }
	public String getShape() { return shape; }
	public void setShape(String shape) { this.shape = shape; }
}
