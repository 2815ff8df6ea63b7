package com.pelmelin.support.util

/**
 * Money with two decimals (see FormatUtil).
 */
fun Double.moneyFormat(): String = FormatUtil.formatMoney(this)
