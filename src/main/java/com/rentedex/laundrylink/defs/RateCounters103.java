package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

/** Counts of adds of funds and vends, which decide when the rate-the-app prompt shows. */
public class RateCounters103 implements Labeled
{
    @SerializedName(value = "AlreadyRated")
    public boolean AlreadyRated = false;

    @SerializedName(value = "NeverPrompt")
    public boolean NeverPrompt = false;

    @SerializedName(value = "TotalAddFunds")
    public int TotalAddFunds = 0;

    @SerializedName(value = "TotalVends")
    public int TotalVends = 0;

    @Override
    public String getLabel() {
        return "{" +
                JsonBuilder.formatBooleanEntry("AlreadyRated", AlreadyRated) + "," +
                JsonBuilder.formatBooleanEntry("NeverPrompt", NeverPrompt) + "," +
                JsonBuilder.formatIntegerEntry("TotalAddFunds", TotalAddFunds) + "," +
                JsonBuilder.formatIntegerEntry("TotalVends", TotalVends) +
                "}";
    }
}
