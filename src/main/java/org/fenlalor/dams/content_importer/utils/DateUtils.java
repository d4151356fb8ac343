package org.fenlalor.dams.content_importer.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.List;

public class DateUtils
{
	/**
	 * List of datestring formats that we accept for transformation.
	 */
	private static List<String> formatStrings =
			Arrays.asList("M/y", "M/d/yy", "M/d/y", "M-d-y", "MM-dd-yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Attempt to transform the date string to the yyyy-MM-dd format.
	 */
	public static String tryTransform ( String dateString )
	{
		LocalDateTime returnDate = null;

		if ( dateString.isEmpty() || !Character.isDigit(dateString.charAt(0)) )
		{
			return dateString;
		}

		if ( !dateString.contains("/") && !dateString.contains("-") )
		{
			return dateString;
		}

		for ( String formatString : formatStrings )
		{
			try
			{
				// A format without a day, such as M/y, takes the first of the month.
				DateTimeFormatter df = new DateTimeFormatterBuilder().appendPattern(formatString)
						.parseDefaulting(ChronoField.DAY_OF_MONTH, 1).toFormatter();
				// A string with ":" is parsed as date and time. Formats without a time part throw
				// here and are skipped. The time is then dropped, so "2021-03-15 10:20:30" gives
				// "2021-03-15".
				if ( dateString.contains(":") )
				{
					returnDate = LocalDateTime.parse(dateString, df);
				}
				else
				{
					returnDate = LocalDate.parse(dateString, df)
							.atStartOfDay();
				}

				break;
			}
			catch ( DateTimeParseException e )
			{
			}
		}

		// If we could not determine the date, return it as-is.
		if ( returnDate != null )
		{
			return dateToString(returnDate, "yyyy-MM-dd");
		}

		return dateString;
	}

	/**
	 * Transform the localDateTime object to the pattern.
	 *
	 * @param localDateTime The date time to transform
	 * @param pattern       The pattern to use during transform
	 *
	 * @return Formatted date
	 */
	public static String dateToString ( LocalDateTime localDateTime, String pattern )
	{
		DateTimeFormatter df = DateTimeFormatter.ofPattern(pattern);
		return localDateTime.format(df);
	}
}
