/*
 * Formats currency amounts with an explicit sign and supplies the localized empty-price text.
 */
package app.laundry;

import android.content.Context;

import app.util.CommonUtils;
import pricing.PriceStrings;

import java.util.Locale;

public abstract class PriceFormatter {
    public static String formatSignedAmount(double amount) {
        // Amounts of zero or below get a '-' followed by the formatting of the negated value, so
        // -2.5 becomes '-' plus the format of 2.5.
        return amount > 0.0D ? String.format(Locale.US, "%s", CommonUtils.formatCurrency(amount)) : String.format(Locale.US, "-%s", CommonUtils.formatCurrency(-amount));
    }

    public static String getEmptyText(Context context) {
        return context.getString(PriceStrings.emptyText);
    }
}
