/*
 * Describes one reader event and serves two uses: a JSON-shaped label built from all nine fields,
 * and a natural ordering by event time.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class EventInfo implements Comparable<EventInfo>, Labeled
{
    @SerializedName(value = "ReaderID")
    public String ReaderID = "";

    @SerializedName(value = "ReaderLabel")
    public String ReaderLabel = "";

    @SerializedName(value = "ReaderSetupType")
    public String ReaderSetupType = "";

    @SerializedName(value = "EventDate")
    public Date EventDate = new Date(0);

    @SerializedName(value = "EventType")
    public String EventType = "";

    @SerializedName(value = "EventTypeID")
    public int EventTypeID = 0;

    /**
     * Amount and ResultingBalance are held as text, so getLabel emits them through the string
     * formatter and this class does no arithmetic on them.
     */
    @SerializedName(value = "Amount")
    public String Amount = "";

    @SerializedName(value = "ResultingBalance")
    public String ResultingBalance = "";

    @SerializedName(value = "LiteralData")
    public String LiteralData = "";

    @Override
    public String getLabel()
    {
        return "{" + JsonBuilder.formatStringEntry("ReaderID", ReaderID) + "," +
                JsonBuilder.formatStringEntry("ReaderLabel", ReaderLabel) + "," +
                JsonBuilder.formatStringEntry("ReaderSetupType", ReaderSetupType) + "," +
                JsonBuilder.formatDateEntry("EventDate", EventDate) + "," +
                JsonBuilder.formatStringEntry("EventType", EventType) + "," +
                JsonBuilder.formatIntegerEntry("EventTypeID", EventTypeID) + "," +
                JsonBuilder.formatStringEntry("Amount", Amount) + "," +
                JsonBuilder.formatStringEntry("ResultingBalance", ResultingBalance) + "," +
                JsonBuilder.formatStringEntry("LiteralData", LiteralData) + "}";
    }

    /**
     * Compares the other event's date to this one's, which reverses the usual order so a sort puts
     * the latest event first. If this event is earlier, the other's date is later, the result is
     * positive, and this event sorts after it.
     */
    @Override
    public int compareTo(EventInfo eventInfo) {
        // A null EventDate on either side throws NullPointerException.
        return eventInfo.EventDate.compareTo(EventDate);
    }
}
