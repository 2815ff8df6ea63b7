package com.pelmelin.support.format;

import com.pelmelin.support.util.FormatUtil;

/**
 * Money with two decimals (see FormatUtil).
 */
public class MoneyFormatter {

    public static String format(double money) {
        return FormatUtil.formatMoney(money);
    }
}
