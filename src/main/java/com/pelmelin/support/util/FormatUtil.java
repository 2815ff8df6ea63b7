/*
 * Formats epoch milliseconds or Date values as day text in the device's default time zone, and
 * doubles as fixed-point text.
 */
package com.pelmelin.support.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as yyyy-MM-dd and money with two decimals.
 */
public class FormatUtil {

    public static String formatDate(long time) {
        return formatDate(new Date(time));
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }

    public static String formatMoney(double money) {
        // Rounds to two places, so 3.456 gives "3.46".
        return String.format(Locale.CHINA, "%.2f", money);
    }
}
