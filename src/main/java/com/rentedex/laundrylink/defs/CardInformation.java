/*
 * Carries one card's account details, filled from JSON by Gson or by direct assignment, and
 * renders them back as a JSON-shaped label with each value passed to the formatter for its type.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

public final class CardInformation implements Labeled
{
    @SerializedName(value = "Label")
    public String Label = "";

    /**
     * The account number is text, not a number, so leading zeros are kept and getLabel formats it
     * as a string entry.
     */
    @SerializedName(value = "AccountNumber")
    public String AccountNumber = "0";

    /**
     * Balance is a double, so amounts are held in binary floating point; getLabel passes it to the
     * double formatter.
     */
    @SerializedName(value = "Balance")
    public double Balance = 0.0;

    @SerializedName(value = "Bonus")
    public int Bonus = 0;

    @SerializedName(value = "Points")
    public int Points = 0;

    @SerializedName(value = "CardType")
    public String CardType = "";

    @SerializedName(value = "CustomerID")
    public String CustomerID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "DatabaseID")
    public String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "CardID")
    public String CardID = "00000000-0000-0000-0000-000000000000";

    @Override
    public String getLabel()
    {
        // Entries follow declaration order and are joined by commas; a new field needs both its
        // annotation and an entry here, or the label will leave it out.
        return "{" + JsonBuilder.formatStringEntry("Label", Label) + "," +
                JsonBuilder.formatStringEntry("AccountNumber", AccountNumber) + "," +
                JsonBuilder.formatDoubleEntry("Balance", Balance) + "," +
                JsonBuilder.formatIntegerEntry("Bonus", Bonus) + "," +
                JsonBuilder.formatIntegerEntry("Points", Points) + "," +
                JsonBuilder.formatStringEntry("CardType", CardType) + "," +
                JsonBuilder.formatStringEntry("CustomerID", CustomerID) + "," +
                JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) + "," +
                JsonBuilder.formatStringEntry("CardID", CardID) + "}";
    }
}
