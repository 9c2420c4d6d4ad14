/*
 * Lets one DateFormat accept several input layouts while always writing a single layout.
 */
package com.ei.inspect.services;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Formats with the first format and parses with the first of the formats
 * that can read the text.
 */
public class CompositeDateFormat extends DateFormat {

	protected DateFormat[] formats;

	public CompositeDateFormat(DateFormat... formats) {
		this.formats = formats;
		// The calendar and number format come from the first format; an empty array fails here
		// with an index error.
		this.calendar = formats[0].getCalendar();
		this.numberFormat = formats[0].getNumberFormat();
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return formats[0].format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		for(DateFormat format : formats) {
			// Each format tries from the same start index on its own ParsePosition, so a failed
			// attempt leaves pos unchanged.
			ParsePosition attempt = new ParsePosition(pos.getIndex());
			Date date = format.parse(source, attempt);
			if(date != null) {
				pos.setIndex(attempt.getIndex());
				return date;
			}
		}
		// On failure, the index stays where it was and the error index is set to it, which makes
		// DateFormat.parse(String) throw ParseException.
		pos.setErrorIndex(pos.getIndex());
		return null;
	}
}
