/*
 * Drives the main screen under Robolectric with BusWebServer started before every test. Each test
 * launches the screen, hands it a stop as a search screen's result would, and waits for the
 * arrivals fetch. It then checks the list, the saved stop, a row's dialog and the intents that the
 * menu and dialog start. Ui does the launching, waiting and result passing. The controller and
 * main are rebuilt before every test, so no test sees another test's activity.
 */
package jp.tordenor.thebustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import busweb.BusWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<TheBusTimeActivity> controller;
    private TheBusTimeActivity main;

    @Before
    public void setUp() throws Exception {
        BusWebServer.start();
        controller = Ui.launchMain();
        main = controller.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns once txtTime is shown, which these tests take as the end of the arrivals fetch.
     */
    private void showArrivals(String name, String code) {
        Ui.handStop(controller, name, code);
        Ui.await(() -> main.findViewById(R.id.txtTime).getVisibility() == View.VISIBLE);
    }

    @Test
    public void opensWithTitleMenuAndDatabaseCopiedOnlyForANewVersion() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        assertEquals(3, toolbar.getMenu().size());
        // The database file copied on the first launch, under the name the app opens.
        File db = main.getDatabasePath("thebus");
        assertTrue(db.exists());

        // A second run of the same version keeps the database it finds.
        controller.pause().stop().destroy();
        // Adds a table the shipped copy lacks, as a marker of whether the next launch replaced the
        // file.
        SQLiteDatabase changed = SQLiteDatabase.openDatabase(db.getPath(), null, 0);
        changed.execSQL("create table kept (x)");
        changed.close();
        // The stored version is unchanged here, so the marker table must survive this launch.
        Ui.launchMain().pause().stop().destroy();
        assertTrue(hasTableKept(db));

        // A newer versionCode than the stored one copies it afresh.
        main.getSharedPreferences(TheBusTimeActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("ver", 0).commit();
        Ui.launchMain().pause().stop().destroy();
        assertFalse(hasTableKept(db));
    }

    /**
     * Looks for the marker table in sqlite_master on a read-only connection, and closes the cursor
     * and database before returning.
     */
    private static boolean hasTableKept(File file) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select * from sqlite_master where name='kept'", null);
        boolean kept = c.getCount() == 1;
        c.close();
        db.close();
        return kept;
    }

    @Test
    public void handedStopIsShownSavedAndItsArrivalsListedInTimeOrder() {
        showArrivals("KALAKAUA AVE + SEASIDE AVE", "1001");

        assertEquals("KALAKAUA AVE + SEASIDE AVE", text(R.id.txtBusStop));
        SharedPreferences prefs = main.getSharedPreferences(TheBusTimeActivity.PREFS_NAME, Context.MODE_PRIVATE);
        // The stop code is persisted under "STOP" in the app's private preferences.
        assertEquals("1001", prefs.getString("STOP", ""));
        assertTrue(text(R.id.txtTime).matches("\\d+:\\d\\d [AP]M"));
        ListView list = main.getListView();
        assertEquals(6, list.getAdapter().getCount());
        // Each neighbouring pair must be in order relative to the fetch time, so a list that
        // crosses noon or midnight still passes.
        DataComparator order = new DataComparator(text(R.id.txtTime));
        for (int i = 1; i < 6; i++) {
            assertTrue(order.compare((TimetableItem) list.getItemAtPosition(i - 1),
                    (TimetableItem) list.getItemAtPosition(i)) <= 0);
        }
        // Builds row 0's view through the adapter to check that the three text views bind to
        // departure, sign and route.
        View row = list.getAdapter().getView(0, null, list);
        TimetableItem first = (TimetableItem) list.getItemAtPosition(0);
        assertEquals(first.getDeparture(), ((TextView) row.findViewById(R.id.txtDeparture)).getText().toString());
        assertEquals(first.getSign(), ((TextView) row.findViewById(R.id.txtLocation)).getText().toString());
        assertEquals(first.getBusNumber(), ((TextView) row.findViewById(R.id.txtBusNumber)).getText().toString());
    }

    @Test
    public void refreshFetchesAgainAndKeepsTheListWhenTheServiceCannotBeReached() {
        showArrivals("KALAKAUA AVE + SEASIDE AVE", "1001");
        // A second press while the first fetch still runs lists each arrival once.
        main.findViewById(R.id.btn_update).performClick();
        main.findViewById(R.id.btn_update).performClick();
        Ui.drain();
        assertEquals(6, main.getListAdapter().getCount());

        android.widget.ListAdapter shown = main.getListAdapter();
        // The next fetch is expected to fail once this property is set. The screen must then keep
        // its old adapter and show a toast.
        System.setProperty("http.proxyPort", "1");
        main.findViewById(R.id.btn_update).performClick();
        Ui.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(main.getString(R.string.txt_cannot_get_infomation), ShadowToast.getTextOfLatestToast());
        // The same adapter instance, not just the same count, shows that the failed fetch put
        // nothing in its place.
        assertEquals(shown, main.getListAdapter());
        assertEquals(6, shown.getCount());
    }

    /**
     * Clicks the first row whose route matches and returns the dialog that click opened, and fails
     * if no row has that route.
     */
    private AlertDialog tapRowOf(String route) {
        ListView list = main.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TimetableItem) list.getItemAtPosition(i)).getBusNumber().equals(route)) {
                shadowOf(list).performItemClick(i);
                return (AlertDialog) ShadowAlertDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row of route " + route);
    }

    @Test
    public void arrivalRowShowsVehicleDistanceAndOpensItsMap() {
        showArrivals("KALAKAUA AVE + SEASIDE AVE", "1001");

        // Route 2's row has vehicle 123 with a position, so its dialog shows the distance and a
        // button to locate the bus.
        AlertDialog dialog = tapRowOf("2");
        assertEquals(main.getString(R.string.txt_vehicle_no) + "123", shadowOf(dialog).getTitle().toString());
        assertEquals("0.2miles off", shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.btn_vehicle_location), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The map intent carries the stop code, and the row's vehicle and shape.
        Intent map = Ui.started(main);
        assertEquals(SearchByMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1001", map.getStringExtra("stop"));
        assertEquals("123", map.getStringExtra("vehicle"));
        assertEquals("2R0001", map.getStringExtra("shape"));

        // Route 13's row has no position, so the message says so and the button offers the route
        // instead. The vehicle extra is then empty while the shape is still sent.
        dialog = tapRowOf("13");
        assertEquals(main.getString(R.string.txt_no_gps), shadowOf(dialog).getMessage().toString());
        assertEquals(main.getString(R.string.btn_vehicle_route), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(main.getString(R.string.btn_close), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        map = Ui.started(main);
        assertEquals("", map.getStringExtra("vehicle"));
        assertEquals("13R0001", map.getStringExtra("shape"));
    }

    @Test
    public void menuOpensStreetSearchStopSearchSiteAndSettings() {
        Ui.menu(main, R.id.menu_search_by_street);
        Intent search = Ui.started(main);
        // Builds the search screen from the started intent, to show that the intent leads to a
        // working screen with its search box.
        SearchBusStopActivity street = Robolectric.buildActivity(SearchBusStopActivity.class, search).setup().get();
        assertTrue(street.findViewById(R.id.svKeyword).isShown());

        Ui.menu(main, R.id.menu_hea);
        Intent site = Ui.started(main);
        // The site item opens a VIEW intent for a web address rather than an app screen.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://hea.thebus.org/", site.getDataString());

        Ui.menu(main, R.id.menu_preference);
        Intent settings = Ui.started(main);
        PreferenceActivity screen = (PreferenceActivity) Robolectric.buildActivity(Settings.class, settings).setup().get();
        // The preference screen holds three entries, one of them the map zoom level.
        assertEquals(3, screen.getPreferenceScreen().getPreferenceCount());
        assertFalse(screen.findPreference("prefMapZoomLevel") == null);
    }
}
