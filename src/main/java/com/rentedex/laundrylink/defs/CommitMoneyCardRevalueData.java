/*
 * Carries a revalue record that Gson binds from JSON. getLabel renders it as a JSON-shaped object
 * whose keys equal the serialized names, each value passed to the formatter for its type.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The same shape as CommitCashRevalueData, plus MoneyCardAccountNumber. Every field here starts
 * at its initializer's value; nothing in this class assigns them later.
 */
public class CommitMoneyCardRevalueData implements Labeled
{
    @SerializedName(value = "DatabaseID")
    public String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "PrimaryCardID")
    public String PrimaryCardID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "UserID")
    public String UserID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "ReaderID")
    public String ReaderID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "RevalueAmount")
    public double RevalueAmount = 0.00;

    /**
     * Unlike the IDs, this defaults to an empty string, so an unset instance labels it as empty
     * text.
     */
    @SerializedName(value = "MoneyCardAccountNumber")
    public String MoneyCardAccountNumber = "";

    @SerializedName(value = "RevalueDate")
    public Date RevalueDate = new Date(0);

    @Override
    public String getLabel() {
        // The account number sits between the amount and the date, keeping the label's entry order
        // the same as the field order, seven entries in all.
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
                JsonBuilder.formatStringEntry("MoneyCardAccountNumber", MoneyCardAccountNumber) +
                "," +
                JsonBuilder.formatDateEntry("RevalueDate", RevalueDate) +
                "}";
    }
}
