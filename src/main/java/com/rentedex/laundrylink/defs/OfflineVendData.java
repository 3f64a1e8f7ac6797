/*
 * Holds one pending offline vend as a Gson-mapped record. UserSession.logBluetoothVend fills its
 * public fields and uploadOfflineVendData reads them, and getLabel writes the same six fields by
 * hand as a JSON object.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A Bluetooth vend charged while offline, waiting to be uploaded. AppliedToLocalBalance tells
 * whether the amount has already been taken off the card balance held in the session.
 */
public class OfflineVendData implements Labeled
{
    @SerializedName(value = "CardID")
    public String CardID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "DatabaseID")
    public String DatabaseID = "00000000-0000-0000-0000-000000000000";

    @SerializedName(value = "ReaderID")
    public String ReaderID = "00000000-0000-0000-0000-000000000000";

    /**
     * Positive for a charge, negative for a refund. logBluetoothVend subtracts it from the card
     * balance, so a refund of -1.50 raises the balance by 1.50.
     */
    @SerializedName(value = "Amount")
    public double Amount = 0.0;

    @SerializedName(value = "VendDate")
    public Date VendDate = new Date(0);

    @SerializedName(value = "AppliedToLocalBalance")
    public boolean AppliedToLocalBalance = false;

    @Override
    public String getLabel() {
        // Built field by field in the same order and with the same keys as the SerializedName
        // values. A field added to the class must also be added here, or the label leaves it out.
        return "{" +
                JsonBuilder.formatStringEntry("CardID", CardID) + "," +
                JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) + "," +
                JsonBuilder.formatStringEntry("ReaderID", ReaderID) + "," +
                JsonBuilder.formatDoubleEntry("Amount", Amount) + "," +
                JsonBuilder.formatDateEntry("VendDate", VendDate) + "," +
                JsonBuilder.formatBooleanEntry("AppliedToLocalBalance", AppliedToLocalBalance) +
                "}";
    }
}
