package pricing;

import com.rentedex.laundrylink.R;

/**
 * String id shown in place of a price.
 */
public abstract class PriceStrings {
    public static final int emptyText = R.string.price_empty;
}
