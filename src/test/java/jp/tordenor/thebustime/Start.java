/*
 * Launches the main screen with BusWebServer running, then prints the stop name, the update time,
 * any toast and each arrival row to standard output. When the stop system property is set, it
 * first reads that stop's name from the bundled database by code. It hands both to the screen and
 * waits until either arrivals show or a toast appears. The property defaults to empty, which skips
 * that step.
 */
package jp.tordenor.thebustime;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import busweb.BusWebServer;

/**
 * The README's start command (not part of the test run): opens the main screen as a launcher
 * does, with the bus web services' stand-in running, and prints what it shows. With -Dstop=CODE it
 * first hands that stop to the main screen as the map screen's Select does.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        BusWebServer.start();
        ActivityController<TheBusTimeActivity> controller = Ui.launchMain();
        TheBusTimeActivity main = controller.get();
        String stop = System.getProperty("stop", "");
        if (!stop.isEmpty()) {
            String name = "";
            SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("thebus").getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("select stop_name from stops where stop_code=?", new String[] {stop});
            // An unknown code leaves the name empty, but the code is still handed over.
            if (c.moveToFirst()) name = c.getString(0);
            c.close();
            db.close();
            Ui.handStop(controller, name, stop);
            // Either signal ends the wait: rows shown on success, a toast on failure. So a failing
            // fetch does not sit out the full timeout.
            Ui.await(() -> main.findViewById(R.id.txtTime).getVisibility() == View.VISIBLE
                    || ShadowToast.getLatestToast() != null);
        }
        System.out.println("Stop: " + ((TextView) main.findViewById(R.id.txtBusStop)).getText());
        System.out.println("Updated at: " + ((TextView) main.findViewById(R.id.txtTime)).getText());
        if (ShadowToast.getLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        android.widget.ListAdapter rows = main.getListView().getAdapter();
        // The null check covers a screen that has no list adapter yet.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            TimetableItem item = (TimetableItem) rows.getItem(i);
            System.out.println(item.getDeparture() + "  " + item.getSign() + "  (route " + item.getBusNumber() + ")");
        }
    }
}
