package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import j5.c_2;

/**
 * Card details with non-null defaults: empty text, AccountNumber "0" and a GUID-shaped string for
 * each ID. Balance is a double, while Bonus and Points are whole numbers.
 */
public final class CardInformation implements Labeled
{
    @c_2(value = "Label")
    public String Label = "";

    @c_2(value = "AccountNumber")
    public String AccountNumber = "0";

    @c_2(value = "Balance")
    public double Balance = 0.0;

    @c_2(value = "Bonus")
    public int Bonus = 0;

    @c_2(value = "Points")
    public int Points = 0;

    @c_2(value = "CardType")
    public String CardType = "";

    @c_2(value = "CustomerID")
    public String CustomerID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "DatabaseID")
    public String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @c_2(value = "CardID")
    public String CardID = "00000000-0000-0000-0000-000000000000";

    @Override
    public String getLabel()
    {
        // The entries follow the field order. When a field is added, add its entry here too, or
        // the label will leave it out.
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
