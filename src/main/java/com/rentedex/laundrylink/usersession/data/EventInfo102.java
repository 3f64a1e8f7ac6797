package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

import java.util.Date;

/**
 * Short-key event record. Keys run from b to h, and no field uses a.
 */
public final class EventInfo102 implements Labeled {
    @c_2("b")
    public final String ReaderID;

    @c_2("c")
    public final String ReaderSetupType;

    @c_2("d")
    public final Date EventDate;

    @c_2("e")
    public final String EventType;

    /**
     * Boxed Integer, unlike the primitive int in EventInfo103.
     */
    @c_2("f")
    public final Integer EventTypeID;

    @c_2("g")
    public final String Amount;

    @c_2("h")
    public final String ResultingBalance;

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
                + JsonBuilder.formatStringEntry("b", "")
                + ","
                + JsonBuilder.formatStringEntry("c", "")
                + ","
                + JsonBuilder.formatLongDateEntry("d", this.EventDate)
                + ","
                + JsonBuilder.formatStringEntry("e", "")
                + ","
                + JsonBuilder.formatIntegerEntry("f", this.EventTypeID)
                + ","
                + JsonBuilder.formatStringEntry("g", "")
                + ","
                + JsonBuilder.formatStringEntry("h", "")
                + "}";
    }
}
