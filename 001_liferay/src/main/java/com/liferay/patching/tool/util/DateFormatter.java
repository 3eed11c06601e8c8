/*
 * Formats and parses timestamps in UTC with minute precision and a literal Z, through one shared
 * SimpleDateFormat.
 */
package com.liferay.patching.tool.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {

	public static Date convertStringToDate(String dateString)
		throws ParseException {

		return _dateFormat.parse(dateString);
	}

	public static String getCurrentTimeAsISO() {
		return _dateFormat.format(new Date());
	}

	private static final SimpleDateFormat _dateFormat;
	/**
	 * Declared before the static block, so it is already set when the block runs.
	 */
	private static final TimeZone _timeZone = TimeZone.getTimeZone("UTC");

	static {
		_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm'Z'");

		_dateFormat.setTimeZone(_timeZone);
	}

}
