/*
 * Event record stored under the single-letter Gson keys b to h. getLabel writes every field back
 * under the same keys in field order as a brace-wrapped, comma-separated list, using JsonBuilder's
 * long-date entry for EventDate and its integer entry for the boxed EventTypeID.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class EventInfo102 implements Labeled {
    @SerializedName("b")
    public final String ReaderID;

    @SerializedName("c")
    public final String ReaderSetupType;

    @SerializedName("d")
    public final Date EventDate;

    @SerializedName("e")
    public final String EventType;

    @SerializedName("f")
    public final Integer EventTypeID;

    @SerializedName("g")
    public final String Amount;

    @SerializedName("h")
    public final String ResultingBalance;

    /**
     * Defaults are empty strings, the epoch Date(0L) and 0, so getLabel has a value for every key
     * on a fresh instance; Gson overwrites any key present in the data.
     */
    public EventInfo102() {
        this.ReaderID = "";
        this.ReaderSetupType = "";
        this.EventDate = new Date(0L);
        this.EventType = "";
        this.EventTypeID = 0;
        this.Amount = "";
        this.ResultingBalance = "";
    }

    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("b", this.ReaderID)
                + ","
                + JsonBuilder.formatStringEntry("c", this.ReaderSetupType)
                + ","
                + JsonBuilder.formatLongDateEntry("d", this.EventDate)
                + ","
                + JsonBuilder.formatStringEntry("e", this.EventType)
                + ","
                + JsonBuilder.formatIntegerEntry("f", this.EventTypeID)
                + ","
                + JsonBuilder.formatStringEntry("g", this.Amount)
                + ","
                + JsonBuilder.formatStringEntry("h", this.ResultingBalance)
                + "}";
    }
}
