/*
 * Offline vend record stored under the Gson keys a, b and c, holding the reader ID, amount and
 * vend date. getLabel writes only those three, with the date going through formatLongDateEntry.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class OfflineVendData102 implements Labeled {
    @SerializedName("a")
    final String ReaderID;

    @SerializedName("b")
    final double Amount;

    @SerializedName("c")
    final Date VendDate;

    /**
     * This field has no SerializedName, so Gson uses the field name itself; getLabel leaves out
     * both placeholder fields.
     */
    String PlaceholderGuid1;

    String PlaceholderGuid2;

    OfflineVendData102() {
        this.PlaceholderGuid1 = "00000000-0000-0000-0000-000000000000";
        this.PlaceholderGuid2 = "00000000-0000-0000-0000-000000000000";
        this.ReaderID = "00000000-0000-0000-0000-000000000000";
        this.Amount = 0.0D;
        this.VendDate = new Date(0L);
    }

    /**
     * Keys follow field order a, b, c. All values are taken from the instance.
     */
    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("a", this.ReaderID)
                + ","
                + JsonBuilder.formatDoubleEntry("b", this.Amount)
                + ","
                + JsonBuilder.formatLongDateEntry("c", this.VendDate)
                + "}";
    }
}
