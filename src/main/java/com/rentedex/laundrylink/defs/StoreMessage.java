package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

/** The store's message to its customers, kept with the session. */
public class StoreMessage implements Labeled
{
    @SerializedName(value = "Message")
    public String Message = "";

    @Override
    public String getLabel() {
        return "{" + JsonBuilder.formatStringEntry("Message", Message) + "}";
    }
}
