/*
 * Offline vend record with full-name Gson keys that adds CardID and DatabaseID to the reader,
 * amount and date of OfflineVendData102. It is the element type of the offline vend lists in both
 * UserSessionData classes. getLabel writes its date through formatDateEntry rather than the
 * long-date form used by the 102 record.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OfflineVendData103 implements Labeled {
    @SerializedName("CardID")
    public final String CardID;

    @SerializedName("DatabaseID")
    public final String DatabaseID;

    @SerializedName("ReaderID")
    public final String ReaderID;

    @SerializedName("Amount")
    public final double Amount;

    @SerializedName("VendDate")
    public final Date VendDate;

    /**
     * A fresh instance carries the same placeholder string in all three ID fields, plus 0.0 and
     * the epoch date, until Gson overwrites them.
     */
    public OfflineVendData103() {
        this.CardID = "00000000-0000-0000-0000-000000000000";
        this.DatabaseID = "00000000-0000-0000-0000-000000000000";
        this.ReaderID = "00000000-0000-0000-0000-000000000000";
        this.Amount = 0.0D;
        this.VendDate = new Date(0L);
    }

    /**
     * Keys follow field order. All values are taken from the instance.
     */
    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("CardID", this.CardID)
                + ","
                + JsonBuilder.formatStringEntry("DatabaseID", this.DatabaseID)
                + ","
                + JsonBuilder.formatStringEntry("ReaderID", this.ReaderID)
                + ","
                + JsonBuilder.formatDoubleEntry("Amount", this.Amount)
                + ","
                + JsonBuilder.formatDateEntry("VendDate", this.VendDate)
                + "}";
    }
}
