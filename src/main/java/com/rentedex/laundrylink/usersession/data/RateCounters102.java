/*
 * Holds two flags and two counters under the Gson keys a to d, all primitives so none can be null.
 * getLabel writes them under the same keys in field order. The flags are package-private while the
 * totals are public.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

public class RateCounters102 implements Labeled {
    @SerializedName("a")
    final boolean AlreadyRated;

    @SerializedName("b")
    final boolean NeverPrompt;

    @SerializedName("c")
    public final int TotalAddFunds;

    @SerializedName("d")
    public final int TotalVends;

    public RateCounters102() {
        this.AlreadyRated = false;
        this.NeverPrompt = false;
        this.TotalAddFunds = 0;
        this.TotalVends = 0;
    }

    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatBooleanEntry("a", AlreadyRated)
                + ","
                + JsonBuilder.formatBooleanEntry("b", NeverPrompt)
                + ","
                + JsonBuilder.formatIntegerEntry("c", TotalAddFunds)
                + ","
                + JsonBuilder.formatIntegerEntry("d", TotalVends)
                + "}";
    }
}
