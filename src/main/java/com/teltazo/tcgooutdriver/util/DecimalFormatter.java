/*
 * Formats numbers as text with at most one decimal place.
 */
package com.teltazo.tcgooutdriver.util;

import java.text.DecimalFormat;

public class DecimalFormatter {
	public static char controlChar = 0x01;
	public static char newlineChar = 0x0A;
	public static String tag = "zgpg";

	public static String formatDecimal(double num) {
		// "#.#" drops a zero fraction, so 3.0 gives "3" and 2.46 gives "2.5".
		DecimalFormat df = new DecimalFormat("#.#");
		return df.format(num);
	}

	public static String formatDecimal(String num) {
		double n = Double.parseDouble(num);

		DecimalFormat df = new DecimalFormat("#.#");

		return df.format(n);
	}
}
