/*
 * Pairs a last-used time with a name and renders them as a JSON-shaped label; the date starts at
 * the epoch and the name starts empty until assigned.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LastUsedVTMData implements Labeled
{
    @SerializedName(value = "LastUsedDate")
    public Date LastUsedDate = new Date(0);

    @SerializedName(value = "LastUsedName")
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
