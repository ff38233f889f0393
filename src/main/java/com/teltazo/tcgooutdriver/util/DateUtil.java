/*
 * Formats epoch seconds in the device's zone. Widening to long before multiplying keeps values
 * above 2147483 seconds from overflowing int.
 */
package com.teltazo.tcgooutdriver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    /** Epoch seconds as "yyyy-MM-dd HH:mm:ss" in local time. */
    public static String formatTimestamp(int seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
    }
}
