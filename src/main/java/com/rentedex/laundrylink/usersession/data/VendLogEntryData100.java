/*
 * Holds one vend log record in two forms: Gson reads and writes the public fields under the names
 * given in their SerializedName annotations, and getLabel builds a JSON-style object string from
 * the same fields through the JsonBuilder helpers, one entry per field in declaration order.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.rentedex.laundrylink.defs.Machine106;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TreeMap;

/**
 * One vend attempt kept for the vend log: the machine, when, how much, the error code and whether
 * it succeeded over Bluetooth. ExtraDataTreeMap holds further named values.
 */
public class VendLogEntryData100 implements Labeled {
    @SerializedName("Machine")
    public Machine106 Machine;

    /**
     * Starts at time zero rather than null, so a record that never gets a date still has one to
     * format.
     */
    @SerializedName("VendDate")
    public Date VendDate = new Date(0L);

    @SerializedName("VendAmount")
    public double VendAmount;

    @SerializedName("ErrorCode")
    public int ErrorCode;

    @SerializedName("VendSuccessful")
    public boolean VendSuccessful;

    @SerializedName("UsedBluetooth")
    public boolean UsedBluetooth;

    /**
     * Starts empty rather than null, and a TreeMap keeps the extra keys sorted.
     */
    @SerializedName("ExtraDataTreeMap")
    public TreeMap<String, String> ExtraDataTreeMap = new TreeMap<>();

    @Override
    public String getLabel() {
        // Braces and commas are added here, so a field added to the class also needs its own entry
        // in this chain.
        return "{"
                + JsonBuilder.formatObjectEntry("Machine", Machine)
                + "," + JsonBuilder.formatDateEntry("VendDate", VendDate)
                + "," + JsonBuilder.formatDoubleEntry("VendAmount", VendAmount)
                + "," + JsonBuilder.formatIntegerEntry("ErrorCode", ErrorCode)
                + "," + JsonBuilder.formatBooleanEntry("VendSuccessful", VendSuccessful)
                + "," + JsonBuilder.formatBooleanEntry("UsedBluetooth", UsedBluetooth)
                + "," + JsonBuilder.formatMapEntry("ExtraDataTreeMap", ExtraDataTreeMap)
                + "}";
    }
}
