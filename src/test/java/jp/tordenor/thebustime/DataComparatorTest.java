/*
 * Sorts items that carry only a departure time, using a DataComparator built from a reference
 * time, and checks the resulting order of the departure strings.
 */
package jp.tordenor.thebustime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataComparatorTest {
    private static List<String> sorted(String stamp, String... departures) {
        List<TimetableItem> items = new ArrayList<>();
        for (String departure : departures) {
            TimetableItem item = new TimetableItem();
            item.setDeparture(departure);
            items.add(item);
        }
        // The stamp is the time the list was fetched, and the expected orders show that times just
        // after it come first. So 12:05 PM sorts between 11:55 AM and 1:00 PM, and 12:10 AM sorts
        // after 11:55 PM.
        items.sort(new DataComparator(stamp));
        List<String> order = new ArrayList<>();
        for (TimetableItem item : items) order.add(item.getDeparture());
        return order;
    }

    @Test
    public void ordersDeparturesAcrossNoonMidnightAndTheTwelveOClockHour() {
        assertEquals(Arrays.asList("11:55 AM", "12:05 PM", "1:00 PM"), sorted("11:50 AM", "1:00 PM", "12:05 PM", "11:55 AM"));
        assertEquals(Arrays.asList("12:30 PM", "1:00 PM"), sorted("12:20 PM", "1:00 PM", "12:30 PM"));
        assertEquals(Arrays.asList("11:55 PM", "12:10 AM"), sorted("11:40 PM", "12:10 AM", "11:55 PM"));
    }
}
