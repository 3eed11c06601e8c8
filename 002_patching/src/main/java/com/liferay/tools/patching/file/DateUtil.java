package com.liferay.tools.patching.file;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A utility class to provide formatting of the current date and time in UTC.
 */
public final class DateUtil
{
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal formatHolder = new DateFormatThreadLocal();
	/**
	 * Package-private so DateFormatThreadLocal can apply it.
	 */
	static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
	
	/**
	 * A method to provide formatting of the current system time and date.
	 * 
	 * @return current system time and date as <code>String</code>
	 */
	public static String formatCurrentTime()
	{
		DateFormat dateFormat = (DateFormat) formatHolder.get();
		return dateFormat.format(new Date());
	}
	
}
