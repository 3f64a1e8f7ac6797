package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import j5.c_2;

import java.util.Date;

public class LastUsedVTMData implements Labeled
{
    @c_2(value = "LastUsedDate")
    public Date LastUsedDate = new Date(0);

    @c_2(value = "LastUsedName")
    public String LastUsedName = "";

    @Override
    public String getLabel() {
        return "{" +
                JsonBuilder.formatDateEntry("LastUsedDate", LastUsedDate) +
                "," +
                JsonBuilder.formatStringEntry("LastUsedName", LastUsedName) +
                "}";
    }
}
