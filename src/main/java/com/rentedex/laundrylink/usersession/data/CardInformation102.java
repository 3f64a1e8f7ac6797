/*
 * Card account record stored under the single-letter Gson keys a to d. getLabel writes the same
 * four keys in that order as a brace-wrapped, comma-separated list of JsonBuilder entries.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

public class CardInformation102 implements Labeled {
    @SerializedName("a")
    public final String AccountNumber;

    @SerializedName("b")
    public final double Balance;

    @SerializedName("c")
    public final String DatabaseID;

    @SerializedName("d")
    public final String CardID;

    /**
     * Gson fills these final fields when reading; an instance built directly keeps these defaults.
     */
    public CardInformation102() {
        this.AccountNumber = "0";
        this.Balance = 0.0D;
        this.DatabaseID = "00000000-0000-0000-0000-000000000000";
        this.CardID = "00000000-0000-0000-0000-000000000000";
    }

    @Override
    public String getLabel() {
        // Each value here is a literal equal to the constructor's default for that key.
        return "{"
                + JsonBuilder.formatStringEntry("a", "0")
                + ","
                + JsonBuilder.formatDoubleEntry("b", 0.0D)
                + ","
                + JsonBuilder.formatStringEntry("c", "00000000-0000-0000-0000-000000000000")
                + ","
                + JsonBuilder.formatStringEntry("d", "00000000-0000-0000-0000-000000000000")
                + "}";
    }
}
