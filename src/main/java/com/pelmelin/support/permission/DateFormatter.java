package com.pelmelin.support.permission;

import com.pelmelin.support.util.FormatUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A picked day as yyyy-MM-dd, a moment as yyyy-MM-dd HH:mm.
 */
public class DateFormatter {

    public static String format(long time) {
        return FormatUtil.formatDate(time);
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }
}
