/* Stand-in for the webhandle framework. */
package com.emergentideas.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class DateUtils {

	public static DateFormat newDateFormat(String pattern, String timeZone) {
		DateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format;
	}
}
