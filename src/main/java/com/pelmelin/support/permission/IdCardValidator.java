/*
 * Static helpers that check an 18-character identity number against its check character, open the
 * dialer, copy text to the clipboard, and format dates and money through FormatUtil.
 */
package com.pelmelin.support.permission;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelmelin.support.util.FormatUtil;

/**
 * Small helpers: identity card numbers, phone calls, the clipboard, dates and money.
 */
public class IdCardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * An 18-character resident identity card number whose last character is its check code.
     */
    public static boolean isValid(String number) {
        // Null, a wrong length, or any non-digit before the last character fails here, before the
        // sum.
        if (number == null || !number.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Each of the first 17 digits is multiplied by the weight at the same index.
            sum += (number.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder, 0 to 10, picks the expected character. For example, remainder 2 expects
        // X, and a lowercase x also matches.
        return Character.toUpperCase(number.charAt(17)) == CHECK_CODES.charAt(sum % 11);
    }

    public static void callPhone(Activity activity, String phone) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static String formatDate(long time) {
        return FormatUtil.formatDate(time);
    }

    public static String format(double money) {
        return FormatUtil.formatMoney(money);
    }
}
