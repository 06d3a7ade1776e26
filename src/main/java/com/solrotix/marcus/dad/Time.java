/*
 * Parses and holds a time of day. The constructor matches the text against FORMAT, fills the four
 * fields from its groups and rejects out-of-range values; after that the getters and toString only
 * read the fields.
 */
package com.solrotix.marcus.dad;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time of day, HH:mm[:ss[.SSS]].
 */
public class Time implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern FORMAT = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,3}))?)?");

	private final int hour;
	private final int minute;
	private final int second;
	private final int millisecond;

	public Time(String time) {
		// Surrounding blanks are trimmed. Null is matched as an empty string, which fails, and the
		// message shows "null".
		Matcher matcher = FORMAT.matcher(time == null ? "" : time.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("\"" + time + "\" is not a time of day (HH:mm[:ss[.SSS]])");
		}
		hour = Integer.parseInt(matcher.group(1));
		minute = Integer.parseInt(matcher.group(2));
		second = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		// The fraction is read as the digits after the point: ".5" is padded to "500" and gives
		// 500, and ".05" gives "050", that is 50.
		millisecond = matcher.group(4) == null ? 0 : Integer.parseInt((matcher.group(4) + "00").substring(0, 3));
		// The pattern limits only digit counts, so "24:00" or "12:60" match and are rejected here;
		// "7:05" passes and prints as 07:05:00.000.
		if (hour > 23 || minute > 59 || second > 59) {
			throw new IllegalArgumentException("\"" + time + "\" is not a time of day (HH:mm[:ss[.SSS]])");
		}
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getMillisecond() {
		return millisecond;
	}

	public String toString() {
		return String.format("%02d:%02d:%02d.%03d", hour, minute, second, millisecond);
	}
}
