/*
 * Converts between seconds and "HH:MM:SS" text, and compares a day number with today's day of
 * month.
 */
package com.teltazo.tcgooutdriver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	public static int parseDuration(String shijian) {

		// Reads fixed character positions, so each part must be two digits; e.g. "00:15:00" gives
		// 900.
		return Integer.parseInt(shijian.substring(0, 2)) * 3600
				+ Integer.parseInt(shijian.substring(3, 5)) * 60
				+ Integer.parseInt(shijian.substring(6, 8));
	}

	public static String formatDuration(int duration) {
		// Each part is zero-padded to two digits; e.g. 3725 gives "01:02:05", and hours above 99
		// just get more digits.
		String h = "";
		if (duration / 3600 > 9)
			h += duration / 3600;
		else
			h += ("0" + duration / 3600);

		String m = "";
		if (duration % 3600 / 60 > 9)
			m += duration % 3600 / 60;
		else
			m += ("0" + duration % 3600 / 60);

		String s = "";
		if (duration % 3600 % 60 > 9)
			s += duration % 3600 % 60;
		else
			s += ("0" + duration % 3600 % 60);

		return h + ":" + m + ":" + s;
	}

	public static int daysFromToday(String otherDay) {
		SimpleDateFormat bartDateFormat_CHINA = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String dateCHINA = bartDateFormat_CHINA.format(new Date());

		String month = dateCHINA.substring(5, 7);
		String day = dateCHINA.substring(8, 10);

		Integer d = Integer.parseInt(day);
		Integer t = Integer.parseInt(otherDay);

		// Today's local day of month minus otherDay; e.g. on the 20th, "18" gives 2.
		return d - t;
	}
}
