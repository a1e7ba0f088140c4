/*
 * Drives the map screen under Robolectric. The screen is opened either from the main screen's
 * search button or with the extras an arrival row's dialog sets. The tests check markers, camera,
 * dialogs, the drawn route, vehicle search, street search and location permissions. Each test
 * starts BusWebServer and launches the main screen. Ui.openMap returns only once the screen's map
 * field is set, and Ui.await runs the main looper while background fetches finish. The screen's
 * map, markers, selectStopMarker and busMarker fields are read directly.
 */
package jp.tordenor.thebustime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import busweb.BusWebServer;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Tolerance in degrees for comparing positions. 1e-5 degree of latitude is about 1.1 metres.
     */
    private static final double EPS = 1e-5;
    private ActivityController<TheBusTimeActivity> main;

    @Before
    public void setUp() throws Exception {
        BusWebServer.start();
        main = Ui.launchMain();
    }

    /** Opens the map from the main screen's search button. */
    private SearchByMapActivity openFromSearchButton() {
        // The click starts the map for a result, and Ui.started picks up that intent so the screen
        // is built from exactly what the app sent.
        main.get().findViewById(R.id.btn_search).performClick();
        return Ui.openMap(Ui.started(main.get())).get();
    }

    /** Opens the map as an arrival row's dialog does. */
    private SearchByMapActivity openFromArrival(String vehicle, String shape) {
        // An empty vehicle or shape means none, as the main screen sends for a row without a
        // position.
        Intent intent = new Intent(main.get(), SearchByMapActivity.class)
                .putExtra("stop", "1001").putExtra("vehicle", vehicle).putExtra("shape", shape);
        return Ui.openMap(intent).get();
    }

    private static Marker marker(SearchByMapActivity screen, String title) {
        // Searches every marker on the map, sites and stops alike, by title.
        for (Marker m : screen.map.getMarkers()) {
            if (m.getTitle().equals(title)) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    private static List<String> snippets(List<Marker> markers) {
        List<String> snippets = new ArrayList<>();
        for (Marker m : markers) snippets.add(m.getSnippet());
        return snippets;
    }

    private static AlertDialog dialog() {
        // Some dialogs open only after a background lookup returns, hence the wait.
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertAt(double lat, double lon, LatLng point) {
        assertEquals(lat, point.latitude, EPS);
        assertEquals(lon, point.longitude, EPS);
    }

    @Test
    public void showsSitesAndTheStopsInViewAtTheSettingsZoomAndTilt() {
        SearchByMapActivity screen = openFromSearchButton();
        // With no preference stored, the screen uses zoom 16 and tilt 60.
        assertEquals(16f, screen.map.getCameraPosition().zoom, 0);
        assertEquals(60f, screen.map.getCameraPosition().tilt, 0);
        // Sites carry the snippet "site" and stops carry their code, which is how the two sets are
        // told apart.
        assertEquals(3, snippets(screen.map.getMarkers()).stream().filter("site"::equals).count());
        List<String> stops = snippets(screen.markers);
        // Only stops inside the visible area get markers: 12 here, with 1012 in view and 2001
        // outside it.
        assertEquals(12, stops.size());
        assertTrue(stops.contains("1012"));
        assertFalse(stops.contains("2001"));
        // A pan over the same stops shows each of them once.
        screen.map.animateCamera(CameraUpdateFactory.newLatLng(screen.map.getCameraPosition().target));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, screen.markers.size());
        assertEquals(3 + 12, screen.map.getMarkers().size());
        Marker stop = screen.markers.get(0);
        // A stop's custom info window puts its title in txtTitle.
        assertEquals(stop.getTitle(), ((TextView) screen.map.tapInfoWindow(stop).findViewById(R.id.txtTitle)).getText());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both settings are stored as strings and take effect on the next opening, which at zoom
        // 15 shows no stop markers.
        settings.edit().putString("prefMapZoomLevel", "15").putString("prefMapTilt", "30").commit();
        screen = openFromSearchButton();
        assertEquals(15f, screen.map.getCameraPosition().zoom, 0);
        assertEquals(30f, screen.map.getCameraPosition().tilt, 0);
        assertTrue(screen.markers.isEmpty());
    }

    @Test
    public void stopsInfoWindowShowsItsRoutesAndSelectHandsItToTheMainScreen() {
        main.get().findViewById(R.id.btn_search).performClick();
        Intent request = Ui.started(main.get());
        SearchByMapActivity screen = Ui.openMap(request).get();
        // Pausing main puts it in the background while the map screen runs for its result.
        main.pause();
        // Tapping a stop's info window looks up the routes that serve it and lists them in the
        // message, here 13, 2 and 20.
        screen.map.tapInfoWindow(marker(screen, "KALAKAUA AVE + SEASIDE AVE"));
        AlertDialog routes = dialog();
        assertEquals(screen.getString(R.string.txt_stop_here) + "[13][2][20]", shadowOf(routes).getMessage().toString());
        // Select sets the result and finishes the map screen.
        routes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(screen::isFinishing);

        // The map's result code and intent are handed to main by hand before it resumes, and main
        // then fetches arrivals for that stop.
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.resume();
        Ui.await(() -> main.get().findViewById(R.id.txtTime).getVisibility() == View.VISIBLE);
        assertEquals("KALAKAUA AVE + SEASIDE AVE", ((TextView) main.get().findViewById(R.id.txtBusStop)).getText().toString());
        assertEquals(6, main.get().getListAdapter().getCount());
    }

    @Test
    public void destinationMenuMovesTheCameraToTheChosenSite() {
        SearchByMapActivity screen = openFromSearchButton();
        Ui.menu(screen, R.id.menu_search_destination);
        AlertDialog sites = dialog();
        assertArrayEquals(new CharSequence[] {"Ala Moana Center", "Diamond Head", "Waikiki Aquarium"}, shadowOf(sites).getItems());
        // Item 1, the second site in the list, moves the camera to that site's position.
        shadowOf(sites).clickOnItem(1);
        assertAt(21.262, -157.806, screen.map.getCameraPosition().target);
    }

    @Test
    public void sitesInfoWindowOpensTransitDirectionsForTheChosenItem() {
        SearchByMapActivity screen = openFromSearchButton();
        screen.map.tapInfoWindow(marker(screen, "Waikiki Aquarium"));
        AlertDialog directions = dialog();
        // One item per starting point, with each route on its own line.
        assertArrayEquals(new CharSequence[] {"From Waikiki\nRoute 2\nRoute 13", "From Ala Moana Center\nRoute 8\nRoute 2"},
                shadowOf(directions).getItems());
        // Picking item 1 builds a transit directions URI from the second start address and the
        // site's address.
        shadowOf(directions).clickOnItem(1);
        Intent view = Ui.started(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(screen.getString(R.string.uri_google_transit) + "&saddr=" + screen.getString(R.string.addr_alamoana)
                + "&daddr=2777 Kalakaua Ave, Honolulu, HI", view.getDataString());
    }

    @Test
    public void openedFromAnArrivalMarksTheStopFollowsTheBusAndDrawsTheRoute() {
        SearchByMapActivity screen = openFromArrival("123", "2R0001");
        // The stop from the intent gets its own marker with the selected icon. It is left out of
        // the ordinary stop markers, so it is not drawn twice.
        assertEquals("KALAKAUA AVE + SEASIDE AVE", screen.selectStopMarker.getTitle());
        assertEquals(R.drawable.busstop_selected, screen.selectStopMarker.getIconResource());
        assertFalse(snippets(screen.markers).contains("1001"));

        // busMarker is set once the lookup for vehicle 123 returns.
        Ui.await(() -> screen.busMarker != null);
        assertAt(21.2801, -157.8315, screen.busMarker.getPosition());
        // The camera follows the bus and centres exactly on its marker.
        assertEquals(screen.busMarker.getPosition(), screen.map.getCameraPosition().target);
        // The shape's points in order. The route is drawn as one two-point polyline per
        // consecutive pair, so 4 points give 3 lines.
        double[][] route = {{21.281, -157.8325}, {21.2796, -157.8301}, {21.2785, -157.8282}, {21.2765, -157.8252}};
        List<Polyline> lines = screen.map.getPolylines();
        assertEquals(3, lines.size());
        for (int i = 0; i < 3; i++) {
            assertAt(route[i][0], route[i][1], lines.get(i).getPoints().get(0));
            assertAt(route[i + 1][0], route[i + 1][1], lines.get(i).getPoints().get(1));
        }
    }

    /**
     * Types the number into the dialog's EditText and presses the positive button, as a user
     * would.
     */
    private static void searchVehicle(SearchByMapActivity screen, String number) {
        Ui.menu(screen, R.id.menu_search_vehicle);
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void vehicleSearchPutsTheBusOnTheMapOrToastsForAnUnknownNumber() {
        main.get().findViewById(R.id.btn_search).performClick();
        ActivityController<SearchByMapActivity> controller = Ui.openMap(Ui.started(main.get()));
        SearchByMapActivity screen = controller.get();
        searchVehicle(screen, "456");
        Ui.await(() -> screen.busMarker != null);
        assertEquals("456", screen.busMarker.getTitle());
        // The camera moves to vehicle 456's position.
        assertAt(21.291, -157.842, screen.map.getCameraPosition().target);

        // An unknown number gives a toast and no marker.
        searchVehicle(screen, "999");
        Ui.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.txt_cannot_find_vehicle), ShadowToast.getTextOfLatestToast());

        // A failed lookup that ends after the screen is closed only toasts.
        List<Runnable> lookups = new ArrayList<>();
        // From here on, tasks are held in the list instead of run, so the lookup can be finished
        // after the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        searchVehicle(screen, "999");
        Ui.await(() -> !lookups.isEmpty());
        controller.pause().stop().destroy();
        lookups.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The count covers the earlier toast plus the one from the late lookup.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void streetSearchFromTheMapMarksThePickedStop() {
        SearchByMapActivity screen = openFromSearchButton();
        Ui.menu(screen, R.id.menu_search_by_street);
        Intent request = Ui.started(screen);
        assertEquals(SearchBusStopActivity.class.getName(), request.getComponent().getClassName());
        // Delivers by hand the name and code that the street search returns.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("NAME", "KALAKAUA AVE + KAIULANI AVE").putExtra("CODE", "1005"));
        // The picked stop gets the selected marker, and the camera centres on its position from
        // the database at zoom 15.
        assertEquals("1005", screen.selectStopMarker.getSnippet());
        assertEquals("KALAKAUA AVE + KAIULANI AVE", screen.selectStopMarker.getTitle());
        assertAt(21.2773, -157.8264, screen.map.getCameraPosition().target);
        assertEquals(15f, screen.map.getCameraPosition().zoom, 0);
    }

    @Test
    public void myLocationNeedsBothLocationPermissions() {
        SearchByMapActivity screen = openFromSearchButton();
        // No permission is held at the start, so my-location stays off and both location
        // permissions are requested.
        assertFalse(screen.map.isMyLocationEnabled());
        assertArrayEquals(SearchByMapActivity.PERMISSIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // One of the two is denied, so my-location stays off and a toast explains why.
        screen.onRequestPermissionsResult(SearchByMapActivity.RC_LOCATION_PERMISSIONS, SearchByMapActivity.PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(screen.map.isMyLocationEnabled());
        assertEquals(screen.getString(R.string.no_location_permission), ShadowToast.getTextOfLatestToast());
        screen.onRequestPermissionsResult(SearchByMapActivity.RC_LOCATION_PERMISSIONS, SearchByMapActivity.PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.map.isMyLocationEnabled());

        // With both permissions already granted, a newly opened screen turns my-location on
        // straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(openFromSearchButton().map.isMyLocationEnabled());
    }

    @Test
    public void mapCentreIsKeptForTheNextOpening() {
        Intent intent = new Intent(main.get(), SearchByMapActivity.class)
                .putExtra("stop", "1005").putExtra("vehicle", "").putExtra("shape", "");
        Ui.openMap(intent).pause().stop().destroy();

        assertAt(21.2773, -157.8264, openFromSearchButton().map.getCameraPosition().target);
    }
}
