package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import j5.c_2;

import java.util.Date;

/**
 * The same shape as CommitCashRevalueData, plus MoneyCardAccountNumber. Every field here is final
 * and set only by its initializer; nothing in this class assigns them later.
 */
public class CommitMoneyCardRevalueData implements Labeled
{
    @c_2(value = "DatabaseID")
    public final String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "PrimaryCardID")
    public final String PrimaryCardID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "UserID")
    public final String UserID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "ReaderID")
    public final String ReaderID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "RevalueAmount")
    public final double RevalueAmount = 0.00;

    @c_2(value = "MoneyCardAccountNumber")
    public final String MoneyCardAccountNumber = "";

    @c_2(value = "RevalueDate")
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
