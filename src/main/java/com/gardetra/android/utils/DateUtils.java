package com.gardetra.android.utils;

import com.gardetra.android.manager.GardetraClockManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Display strings for the dates the server sends (already parsed into Date by
 * GardetraJSONParser). Text is US English like the rest of the app's labels, in the device's time
 * zone. A null date gives an empty string, because models pass fields the server may omit.
 */
public class DateUtils {

	/**
	 * Locale.US fixes the month, weekday and AM/PM words whatever the device language is.
	 */
	private static final Locale LOCALE = Locale.US;

	/**
	 * Built as long values; DAY_MILLIS is 86,400,000.
	 */
	private static final long MINUTE_MILLIS = 60 * 1000L;
	private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * "Mar 5, 2020 3:07 PM".
	 */
	public static String getDateTimeString(Date date) {
		return format(date, "MMM d, yyyy h:mm a");
	}

	/**
	 * "just now", "5 minutes ago", "3 hours ago", "2 days ago"; a week or more back gives the
	 * short date. A date ahead of now (clock drift) counts as "just now".
	 */
	public static String getRelativeDateTimeString(Date date) {
		if (date == null) {
			return "";
		}
		// Negative when the date is ahead of now, which falls into the first branch.
		long elapsed = now() - date.getTime();
		if (elapsed < MINUTE_MILLIS) {
			return "just now";
		} else if (elapsed < HOUR_MILLIS) {
			// Integer division rounds down. For example, 89 seconds gives "1 minute ago" and 119
			// minutes gives "1 hour ago".
			return plural(elapsed / MINUTE_MILLIS, "minute") + " ago";
		} else if (elapsed < DAY_MILLIS) {
			return plural(elapsed / HOUR_MILLIS, "hour") + " ago";
		} else if (elapsed < 7 * DAY_MILLIS) {
			// 6.9 days gives "6 days ago". Exactly 7 days or more falls through to the short date.
			return plural(elapsed / DAY_MILLIS, "day") + " ago";
		}
		return getDateOnlyString(date);
	}

	/**
	 * "Mar 5, 2020" (join date, birthdate).
	 */
	public static String getDateOnlyString(Date date) {
		return format(date, "MMM d, yyyy");
	}

	/**
	 * "March 5, 2020".
	 */
	public static String getDateOnlyLongString(Date date) {
		return format(date, "MMMM d, yyyy");
	}

	/**
	 * "3/5/20", short enough for the message list.
	 */
	public static String getDateOnlyNumberString(Date date) {
		return format(date, "M/d/yy");
	}

	/**
	 * "Mar 5" in the current year, "Mar 5, 2019" otherwise (transaction lists).
	 */
	public static String getDateOnlyStringOmitCurrentYear(Date date) {
		return format(date, isCurrentYear(date) ? "MMM d" : "MMM d, yyyy");
	}

	/**
	 * "Mar 5, 2020 • 3:07 PM", for comment and bid footers whose parts are joined by bullets.
	 */
	public static String getBulletSeparatedDate(Date date) {
		// The bullet is quoted so the formatter keeps it as literal text.
		return format(date, "MMM d, yyyy '\u2022' h:mm a");
	}

	/**
	 * "Thursday, March 5, 2020" over "3:07 PM PST" (an auction's end time).
	 */
	public static String getFullDateTimeTwoLineString(Date date) {
		// The quoted newline splits the output into two lines. z is the short name of the device's
		// time zone.
		return format(date, "EEEE, MMMM d, yyyy'\n'h:mm a z");
	}

	/**
	 * "Mar 5, 3:07 PM", each end of a goal's "From ... to ..." range.
	 */
	public static String getGoalStartTimeString(Date date) {
		return format(date, "MMM d, h:mm a");
	}

	/**
	 * "Mar 5 at 3:07 PM" in the current year, "Mar 5, 2019 at 3:07 PM" otherwise.
	 */
	public static String getNotificationDateTimeString(Date date) {
		return format(date, isCurrentYear(date) ? "MMM d 'at' h:mm a" : "MMM d, yyyy 'at' h:mm a");
	}

	/**
	 * "3:07 PM".
	 */
	public static String getTimeOnlyString(Date date) {
		return format(date, "h:mm a");
	}

	private static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new formatter each call: SimpleDateFormat is not thread safe and model getters may run
		// off the main thread.
		return new SimpleDateFormat(pattern, LOCALE).format(date);
	}

	private static String plural(long count, String unit) {
		// Callers pass at least 1, since each branch starts at one whole unit. 1 gives "1 minute"
		// and 2 gives "2 minutes".
		return count + " " + unit + (count == 1 ? "" : "s");
	}

	private static boolean isCurrentYear(Date date) {
		if (date == null) {
			return false;
		}
		// Both calendars use the device's time zone, so the year boundary is local midnight.
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar current = Calendar.getInstance();
		// Uses the corrected time, so a wrong device clock can't move a date into or out of the
		// current year.
		current.setTimeInMillis(now());
		return then.get(Calendar.YEAR) == current.get(Calendar.YEAR);
	}

	/**
	 * The NTP-corrected time when the clock manager is running, else the device clock.
	 */
	private static long now() {
		GardetraClockManager clock = GardetraClockManager.getInstance();
		return clock != null ? clock.currentTimeMillis() : System.currentTimeMillis();
	}
}
