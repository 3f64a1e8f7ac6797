package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import j5.c_2;

import java.util.Date;

/**
 * One reader event. Amount and ResultingBalance are kept as text rather than numbers, so they
 * can't be summed or compared without parsing.
 */
public final class EventInfo implements Comparable<EventInfo>, Labeled
{
    @c_2(value = "ReaderID")
    public String ReaderID = "";

    @c_2(value = "ReaderLabel")
    public String ReaderLabel = "";

    @c_2(value = "ReaderSetupType")
    public String ReaderSetupType = "";

    @c_2(value = "EventDate")
    public Date EventDate = new Date(0);

    @c_2(value = "EventType")
    public String EventType = "";

    @c_2(value = "EventTypeID")
    public int EventTypeID = 0;

    @c_2(value = "Amount")
    public String Amount = "";

    @c_2(value = "ResultingBalance")
    public String ResultingBalance = "";

    @c_2(value = "LiteralData")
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
     * The comparison is reversed, so sorting puts the newest EventDate first. A null EventDate on
     * either side throws NullPointerException.
     */
    @Override
    public int compareTo(EventInfo eventInfo) {
        return eventInfo.EventDate.compareTo(EventDate);
    }
}
