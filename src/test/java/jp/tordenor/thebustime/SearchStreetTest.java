/*
 * Drives the street search screen, opened from the main screen's menu, through its SearchView and
 * result list. Typing starts a fetch from BusWebServer. The rows are maps keyed NAME and CODE, and
 * a last row asks for more and loads the next page in its place. Tapping a stop finishes the
 * screen with its name and bare code as the result.
 */
package jp.tordenor.thebustime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import busweb.BusWebServer;

@RunWith(RobolectricTestRunner.class)
public class SearchStreetTest {
    private SearchBusStopActivity search;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        BusWebServer.start();
        TheBusTimeActivity main = Ui.launchMain().get();
        Ui.menu(main, R.id.menu_search_by_street);
        search = Robolectric.buildActivity(SearchBusStopActivity.class, Ui.started(main)).setup().get();
        list = search.findViewById(R.id.listBusStop);
    }

    private void type(String keyword) {
        ((SearchView) search.findViewById(R.id.svKeyword)).setQuery(keyword, false);
    }

    @SuppressWarnings("unchecked")
    private String row(int position, String key) {
        // Each row is a map keyed NAME and CODE, and CODE holds display text such as "Stop: 1001".
        return ((Map<String, String>) list.getAdapter().getItem(position)).get(key);
    }

    private void tap(int position) {
        ListAdapter adapter = list.getAdapter();
        // performItemClick needs a view for the row, so one is built from the adapter.
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    @Test
    public void keywordListsStopsPageByPageAndAPickReturnsNameAndCode() {
        // The second keystroke comes while the first search still runs: only its rows show.
        type("kalakau");
        type("kalakaua");
        Ui.drain();
        // 10 stops plus the show-more row.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("KALAKAUA AVE + SEASIDE AVE", row(0, "NAME"));
        assertEquals("Stop: 1001", row(0, "CODE"));
        assertEquals(search.getString(R.string.txt_show_more), row(10, "NAME"));

        tap(10);
        // After the tap the list still has 11 rows, but row 10 is now stop 1011 instead of the
        // show-more row.
        Ui.await(() -> list.getAdapter().getCount() == 11 && row(10, "CODE").equals("Stop: 1011"));

        tap(1);
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The result code drops the "Stop: " prefix the row shows.
        assertEquals("KALAKAUA AVE + LEWERS ST", result.getStringExtra("NAME"));
        assertEquals("1002", result.getStringExtra("CODE"));
    }

    @Test
    public void keywordWithNoHitShowsToast() {
        type("kalakaua");
        Ui.await(() -> list.getAdapter().getCount() == 11);
        // This keyword finds nothing, so the earlier rows are cleared and a toast says so.
        type("lanikai");
        Ui.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(search.getString(R.string.txt_no_http_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getAdapter().getCount());
    }
}
