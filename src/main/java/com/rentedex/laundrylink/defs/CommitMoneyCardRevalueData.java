package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The same shape as CommitCashRevalueData, plus MoneyCardAccountNumber. Every field here is final
 * and set only by its initializer; nothing in this class assigns them later.
 */
public class CommitMoneyCardRevalueData implements Labeled
{
    @SerializedName(value = "DatabaseID")
    public final String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "PrimaryCardID")
    public final String PrimaryCardID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "UserID")
    public final String UserID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "ReaderID")
    public final String ReaderID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "RevalueAmount")
    public final double RevalueAmount = 0.00;

    @SerializedName(value = "MoneyCardAccountNumber")
    public final String MoneyCardAccountNumber = "";

    @SerializedName(value = "RevalueDate")
    public final Date RevalueDate = new Date(0);

    /**
     * RevalueAmount goes through the double formatter, and the account number goes through the
     * string formatter, so it stays quoted text.
     */
    @Override
    public String getLabel() {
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
