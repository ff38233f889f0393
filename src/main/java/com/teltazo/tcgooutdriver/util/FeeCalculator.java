/*
 * Computes time-based and distance-based fees.
 */
package com.teltazo.tcgooutdriver.util;

public class FeeCalculator {
	public static double calcTimeFee(double daojishi) {
		int shijianUnit = TimeUtil.parseDuration("00:15:00");

		double times = 0;
		if (daojishi > 0) {
			// daojishi is counted in started 900-second blocks, each costing 10; e.g. 901 gives 2
			// blocks, so 20.
			times = Math.ceil(daojishi / shijianUnit);
		}

		return times * 10;
	}

	public static double calcStepFee(double mileage, int startFee, int stepFee) {
		if (mileage == 0) {
			return startFee;
		} else {
			// e.g. mileage 12 gives ceil(2.4) - 1 = 2 steps on top of the start fee.
			return startFee + (Math.ceil(mileage / 5.0) - 1) * stepFee;
		}

	}
}
