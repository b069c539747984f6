package cn.m4399.recharge.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time helpers. The pay config gives its start and end times as "yyyy-MM-dd HH:mm:ss".
 */
public class FtnnTimeUtils {

	private static final String TAG = "FtnnTimeUtils";
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private static Date parse(String time) throws ParseException {
		// A new format per call, since SimpleDateFormat is not thread-safe. The device's default
		// time zone applies.
		return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).parse(time);
	}

	/**
	 * @return true if now is between start and end; false if either does not parse.
	 */
	public static boolean between(String start, String end) {
		try {
			Date now = new Date();
			// Both ends are inclusive: now equal to start or to end counts as between.
			return !now.before(parse(start)) && !now.after(parse(end));
		} catch (ParseException e) {
			FtnnLog.e(TAG, "Bad time: " + start + ", " + end);
			return false;
		}
	}

	/**
	 * @return true if now is at or after start; false if it does not parse.
	 */
	public static boolean after(String start) {
		try {
			return !new Date().before(parse(start));
		} catch (ParseException e) {
			FtnnLog.e(TAG, "Bad time: " + start);
			return false;
		}
	}

	/**
	 * @param seconds seconds since the epoch
	 * @return the date as "yyyy-MM-dd"
	 */
	public static String formatDate(int seconds) {
		// 1000L makes the product long: 1500000000 * 1000 overflows int, while as a long it is
		// 1500000000000.
		return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(new Date(seconds * 1000L));
	}
}
