package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

import java.util.Date;

public final class EventInfo103 implements Labeled {
    @c_2("ReaderID")
    public final String ReaderID;

    @c_2("ReaderLabel")
    public final String ReaderLabel;

    @c_2("ReaderSetupType")
    public final String ReaderSetupType;

    @c_2("EventDate")
    public final Date EventDate;

    @c_2("EventType")
    public final String EventType;

    /**
     * Primitive int, so unlike EventInfo102.EventTypeID it can never be null.
     */
    @c_2("EventTypeID")
    public final int EventTypeID;

    @c_2("Amount")
    public final String Amount;

    @c_2("ResultingBalance")
    public final String ResultingBalance;

    /**
     * Every field is final, so the epoch Date(0L) and these empty strings are the values each
     * instance carries.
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
     * Key order matches field order. EventDate is the only field whose value is taken from the
     * instance.
     */
    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("ReaderID", "")
                + ","
                + JsonBuilder.formatStringEntry("ReaderLabel", "")
                + ","
                + JsonBuilder.formatStringEntry("ReaderSetupType", "")
                + ","
                + JsonBuilder.formatLongDateEntry("EventDate", this.EventDate)
                + ","
                + JsonBuilder.formatStringEntry("EventType", "")
                + ","
                + JsonBuilder.formatIntegerEntry("EventTypeID", 0)
                + ","
                + JsonBuilder.formatStringEntry("Amount", "")
                + ","
                + JsonBuilder.formatStringEntry("ResultingBalance", "")
                + "}";
    }
}
