/*
 * Event record with the content of EventInfo102 plus ReaderLabel, keyed for Gson by the full field
 * names instead of single letters. getLabel writes all eight fields under those names and uses
 * JsonBuilder's long-date entry for EventDate. Unlike EventInfo102, EventTypeID is a primitive int
 * and cannot hold null.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class EventInfo103 implements Labeled {
    @SerializedName("ReaderID")
    public final String ReaderID;

    @SerializedName("ReaderLabel")
    public final String ReaderLabel;

    @SerializedName("ReaderSetupType")
    public final String ReaderSetupType;

    /**
     * getLabel writes this with formatLongDateEntry, while Machine103 and OfflineVendData103 use
     * formatDateEntry for their dates.
     */
    @SerializedName("EventDate")
    public final Date EventDate;

    @SerializedName("EventType")
    public final String EventType;

    /**
     * This is a primitive int rather than the boxed Integer in EventInfo102, so formatIntegerEntry
     * never receives null from it.
     */
    @SerializedName("EventTypeID")
    public final int EventTypeID;

    @SerializedName("Amount")
    public final String Amount;

    @SerializedName("ResultingBalance")
    public final String ResultingBalance;

    /**
     * The epoch Date(0L) and these empty strings are what a new instance carries; Gson fills the
     * final fields of one that is read.
     */
    public EventInfo103() {
        this.ReaderID = "";
        this.ReaderLabel = "";
        this.ReaderSetupType = "";
        this.EventDate = new Date(0L);
        this.EventType = "";
        this.EventTypeID = 0;
        this.Amount = "";
        this.ResultingBalance = "";
    }

    /**
     * Key order matches field order. Every value is taken from the instance.
     */
    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("ReaderID", this.ReaderID)
                + ","
                + JsonBuilder.formatStringEntry("ReaderLabel", this.ReaderLabel)
                + ","
                + JsonBuilder.formatStringEntry("ReaderSetupType", this.ReaderSetupType)
                + ","
                + JsonBuilder.formatLongDateEntry("EventDate", this.EventDate)
                + ","
                + JsonBuilder.formatStringEntry("EventType", this.EventType)
                + ","
                + JsonBuilder.formatIntegerEntry("EventTypeID", this.EventTypeID)
                + ","
                + JsonBuilder.formatStringEntry("Amount", this.Amount)
                + ","
                + JsonBuilder.formatStringEntry("ResultingBalance", this.ResultingBalance)
                + "}";
    }
}
