package com.pelmelin.support.number;

import com.pelmelin.support.util.FormatUtil;

/**
 * Money with two decimals (see FormatUtil).
 */
public class JSDecimal {

    public static String format(double money) {
        return FormatUtil.formatMoney(money);
    }
}
