package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

/**
 * Short-key counters with keys a to d. The two flags are package-private while the totals are
 * public. All four are final, so the constructor values are the only ones an instance holds.
 */
public class RateCounters102 implements Labeled {
    @c_2("a")
    final boolean AlreadyRated;

    @c_2("b")
    final boolean NeverPrompt;

    @c_2("c")
    public final int TotalAddFunds;

    @c_2("d")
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
                + JsonBuilder.formatBooleanEntry("a", false)
                + ","
                + JsonBuilder.formatBooleanEntry("b", false)
                + ","
                + JsonBuilder.formatIntegerEntry("c", 0)
                + ","
                + JsonBuilder.formatIntegerEntry("d", 0)
                + "}";
    }
}
