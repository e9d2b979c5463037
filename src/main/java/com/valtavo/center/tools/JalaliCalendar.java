package com.valtavo.center.tools;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class JalaliCalendar {

	/** Leap years of the 33-year cycle, which holds for the years the panel sends. */
	private static boolean isLeap(int year) {
		// Leap in 8 of every 33 years. For example, 1399 and 1403 are leap years; 1402 is not.
		return (year * 8 + 29) % 33 < 8;
	}

	/** "1402/10/21" (Jalali) gives "2024/01/11" (Gregorian). */
	public static String getGregorianDate(String jalali) {
		// Expects year/month/day. Other input throws NumberFormatException or
		// ArrayIndexOutOfBoundsException.
		String[] parts = jalali.trim().split("/");
		int year = Integer.parseInt(parts[0]);
		int month = Integer.parseInt(parts[1]);
		int day = Integer.parseInt(parts[2]);
		// 1 Farvardin 1300 fell on 21 March 1921
		int days = 0;
		for (int y = 1300; y < year; y++)
			days += isLeap(y) ? 366 : 365;
		// Years before 1300 count backwards from the base date.
		for (int y = year; y < 1300; y++)
			days -= isLeap(y) ? 366 : 365;
		// Months 1 to 6 have 31 days and 7 to 11 have 30. Month 10, day 21 adds 186 + 3 × 30 + 20
		// = 296 days.
		days += (month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1;
		Calendar date = new GregorianCalendar(1921, Calendar.MARCH, 21);
		date.add(Calendar.DAY_OF_MONTH, days);
		return String.format(Locale.US, "%04d/%02d/%02d", date.get(Calendar.YEAR),
				date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}
}
