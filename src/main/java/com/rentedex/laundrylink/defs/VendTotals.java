package com.rentedex.laundrylink.defs;

/**
 * The answer of GetVendPrice. The field names do not tell what they hold: totalAmount is the base
 * price, totalDiscount the top-off price, vendCount the base minutes, addFundsCount the top-off
 * minutes, isAltState whether a top-off is possible and isBusy whether the machine is busy.
 */
public final class VendTotals
{
    public double totalAmount;
    public double totalDiscount;
    public int vendCount;
    public int addFundsCount;
    public boolean isAltState;
    public boolean isBusy;

    public VendTotals()
    {
    }
}
