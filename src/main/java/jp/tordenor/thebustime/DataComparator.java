package jp.tordenor.thebustime;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comparator for TimetableItem
 *
 */
public class DataComparator implements Comparator<TimetableItem>{
	/**
	 * Used when the reference time given to the constructor has no AM or PM suffix.
	 */
	String ampm = "AM";

	public DataComparator(String time) {
		setAMPM(time);
	}

	@Override
	public int compare(TimetableItem o1, TimetableItem o2) {
		return getTime(o1.getDeparture()) - getTime(o2.getDeparture());
	}

	private void setAMPM(String time) {
		Pattern p = Pattern.compile(".+([AP]M)");
		Matcher m = p.matcher(time);
		m.reset();
		if (m.find()) {
			ampm = m.group(1);
		}
	}

	/**
	 * Get departure time
	 *
	 */
	private int getTime(String data) {
		int time;
		Pattern p = Pattern.compile("([0-9:]+).([AP]M)");
		Matcher m = p.matcher(data);
		m.reset();
		if (m.find()) {
			// Colons are dropped and 12 o'clock counts as 0, so "10:05 AM" gives 1005 and
			// "12:05 PM" gives 5; a departure in the other half of the day from the reference gets
			// 1200 added, so "1:30 PM" after an AM reference gives 1330.
			time = Integer.valueOf(m.group(1).replace(":", "")) % 1200;
			if (!m.group(2).equals(ampm)) {
				time = time + 1200;
			}
		}else {
			// Departures that do not parse sort as 0, before all others.
			time = 0;
		}
		return time;
	}

}
