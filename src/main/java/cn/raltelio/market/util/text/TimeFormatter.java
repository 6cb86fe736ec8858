/*
 * Formats a millisecond timestamp with a caller's SimpleDateFormat pattern in the default locale
 * and time zone.
 */
package cn.raltelio.market.util.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
	
	/**
	 * A new formatter is built on every call, so no SimpleDateFormat instance is shared between
	 * threads.
	 */
	public static String formatTime(long time, String reg) {
		Date date = new Date();
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat(reg, Locale.getDefault());
		return format.format(date);
	}

}
