/*
 * Fetches XML over HTTP from the bus web API for the code given to the constructor and reads it
 * with a pull parser, event by event until the end of the document. getArrivalList builds
 * TimetableItem rows for a stop, getBusstopList collects the distinct routes at a stop, and
 * getVehicleLocation reads one vehicle's coordinates. The only state shared between calls is
 * timestamp, filled only while arrivals are parsed, so getTimestamp is meaningful after
 * getArrivalList. Every method blocks on the network and must run off the Android UI thread;
 * errors raised while connecting or parsing are caught and logged.
 */
package jp.tordenor.thebustime;

import android.util.Log;
import android.util.Xml;

import com.google.android.gms.maps.model.LatLng;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class XmlParserUtil {
	final String API_KEY = "YOUR_API_KEY"; 
    /**
     * Stop code for arrivals and route lookups, vehicle number for getVehicleLocation.
     */
    String code;
    /**
     * Stays empty until a timestamp tag matches the pattern in setTimestamp; the activity treats
     * empty as a failed fetch.
     */
    String timestamp = "";
    
    public XmlParserUtil(String code) {
        this.code = code;
    }
    
    /**
     * Returns null when no latitude or no longitude tag was read. When tags repeat, the last
     * latitude and longitude in the document are used.
     */
    public LatLng getVehicleLocation() {
        String lat = "", lon = "";

        // Parse xml
        try {
            URL url;
            boolean parsing = true;
            String nam;
            int eventType;
            XmlPullParser xmlPullParser = Xml.newPullParser();
            URLConnection urlConnection;

            url = new URL("http://api.thebus.org/vehicle/?key=" + API_KEY + "&num="+code);
            urlConnection = url.openConnection();
            xmlPullParser.setInput(urlConnection.getInputStream(), "UTF-8");

            while (parsing) {
                eventType = xmlPullParser.next();
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        parsing = false;// break while
                        break;

                    case XmlPullParser.START_TAG:
                        nam = xmlPullParser.getName();
                        if (nam.equals("latitude")) {
                            lat = xmlPullParser.nextText();
                        }
                        if (nam.equals("longitude")) {
                            lon = xmlPullParser.nextText();
                        }
                        break;
                }
            }
        } 
        catch (Exception e) {
            // A failure mid-stream keeps whatever was read, so coordinates are still returned if
            // both had been read before it.
            Log.v("e", e.toString());
        }
        
        if ( lat.equals("") || lon.equals("") ) 
        	return null;

        return new LatLng( Double.parseDouble(lat), Double.parseDouble(lon) ); 
    }

    /**
     * Appends to the caller's list and returns that same list.
     */
    public ArrayList<TimetableItem> getArrivalList(ArrayList<TimetableItem> arrayTable) {
        return setArrivalData(code, arrayTable);
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * To parse xml data.
     * 
     * @param code
     */
    private ArrayList<TimetableItem> setArrivalData(String code, ArrayList<TimetableItem> arrayTable) {
        // Each arrival is emitted on its shape tag, so the feed must give shape after the other
        // fields of an arrival. Values are not reset between arrivals: each item takes the last
        // route, headsign, stopTime, vehicle and coordinates read so far. The timestamp is set as
        // a side effect.
        boolean parsing = true;
        String nam;
        int eventType;

        // Temporary values.
        // for arrivals
        String route = "", sign = "", time = "";
        String vehicle = "", longitude="", latitude=""; 
        String shape="";

        // URLs
        String urlarrivals = "http://api.thebus.org/arrivals/?key=" + API_KEY + "&stop=" + code;
        URL url;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        URLConnection urlConnection;

        // Parse xml
        try {
            url = new URL(urlarrivals);
            urlConnection = url.openConnection();
            xmlPullParser.setInput(urlConnection.getInputStream(), "UTF-8");

            while (parsing) {
                eventType = xmlPullParser.next();
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        parsing = false;// break while
                        break;

                    case XmlPullParser.START_TAG:
                        nam = xmlPullParser.getName();
                        if (nam.equals("timestamp")) {
                            setTimestamp(xmlPullParser.nextText());
                        }
                        if (nam.equals("route")) {
                            route = xmlPullParser.nextText();
                        }
                        if (nam.equals("headsign")) {
                            sign = xmlPullParser.nextText();
                        }
                        if (nam.equals("stopTime")) {
                            time = xmlPullParser.nextText();
                        }
                        if (nam.equals("vehicle")) {
                            vehicle = xmlPullParser.nextText();
                        }
                        if (nam.equals("longitude")) {
                            longitude = xmlPullParser.nextText();
                        }
                        if (nam.equals("latitude")) {
                            latitude = xmlPullParser.nextText();
                        }
                        // shape closes an arrival: its item is built here from the values
                        // collected above.
                        if (nam.equals("shape")) {
                        	shape = xmlPullParser.nextText();

                            TimetableItem item = new TimetableItem();
                            item.setBusNumber(route);
                            item.setDeparture(time);
                            item.setSign(sign);
	                        item.setVehicle(vehicle);
	                        item.setLongitude(longitude);
	                        item.setLatitude(latitude);
                            item.setShape(shape);
	
	                        arrayTable.add(item);
                        }
                        break;
                }
            }
        } 
        catch (Exception e) {
            // On error the items added before it stay in the list and are returned, and timestamp
            // keeps whatever was set.
            Log.v("E", e.toString());
        }

        return arrayTable;
    }

    /**
     * To parse xml data.
     */
    public  TreeSet<String> getBusstopList() {
        boolean parsing = true;
        String nam;
        int eventType;

        // URLs
        String urlarrivals = "http://api.thebus.org/arrivals/?key=" + API_KEY + "&stop=" + code;
        URL url;

        XmlPullParser xmlPullParser = Xml.newPullParser();
        URLConnection urlConnection;

        // TreeSet drops duplicate routes and orders them as strings, so routes 2, 10 and 2 come
        // out as 10, 2.
        TreeSet<String> routes = new TreeSet<String>();

        // Parse xml
        try {
            url = new URL(urlarrivals);
            urlConnection = url.openConnection();
            xmlPullParser.setInput(urlConnection.getInputStream(), "UTF-8");

            while (parsing) {
                eventType = xmlPullParser.next();
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        parsing = false;// break while
                        break;

                    case XmlPullParser.START_TAG:
                        nam = xmlPullParser.getName();
                        if (nam.equals("route")) {
                            routes.add(xmlPullParser.nextText());
                        }
                        break;
                }
            }
        } catch (Exception e) {
            Log.v("Err", e.toString());
        }

        return routes;
    }

    /**
     * Keeps hours and minutes plus AM or PM: "10:25:30 AM" becomes "10:25 AM". find searches
     * anywhere in the text, and with no match timestamp keeps its previous value.
     */
    private void setTimestamp(String time) {
        Pattern p = Pattern.compile("([0-9]+:[0-9]+):[0-9]+ ([AP]M)");
        Matcher m =  p.matcher(time); 
        m.reset();
        
        if ( m.find() ) 
        	timestamp = m.group(1) +" " + m.group(2);
    }
}
