/*
 * Bundles the values of one cash revalue, namely the IDs involved, the amount and the time.
 * getLabel writes them as a JSON-shaped object in field order.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CommitCashRevalueData implements Labeled
{
    @SerializedName(value = "DatabaseID")
    public String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "PrimaryCardID")
    public String PrimaryCardID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "UserID")
    public String UserID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "ReaderID")
    public String ReaderID = "00000000-0000-0000-0000-000000000000";

    /**
     * Defaults to zero, so an unset instance reports a zero amount rather than failing.
     */
    @SerializedName(value = "RevalueAmount")
    public double RevalueAmount = 0.00;

    /**
     * The epoch default keeps the date non-null until a real time is assigned.
     */
    @SerializedName(value = "RevalueDate")
    public Date RevalueDate = new Date(0);

    @Override
    public String getLabel() {
        // Each formatter matches its field's type: the string formatter for the four IDs, the
        // double formatter for the amount and the date formatter for the time.
        return "{" +
                JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) +
                "," +
                JsonBuilder.formatStringEntry("PrimaryCardID", PrimaryCardID) +
                "," +
                JsonBuilder.formatStringEntry("UserID", UserID) +
                "," +
                JsonBuilder.formatStringEntry("ReaderID", ReaderID) +
                "," +
                JsonBuilder.formatDoubleEntry("RevalueAmount", RevalueAmount) +
                "," +
                JsonBuilder.formatDateEntry("RevalueDate", RevalueDate) +
                "}";
    }
}
