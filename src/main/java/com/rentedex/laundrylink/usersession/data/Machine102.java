/*
 * Machine state record stored under the single-letter Gson keys b to t, with the group names
 * nested in GroupArrayListWrapper under key l. getLabel writes every key in field order. The
 * wrapper supplies its own key-and-array text, and getLabel wraps that text in braces, so l holds
 * an object containing the array. The Alt-prefixed fields carry a parallel set of busy, ready,
 * minutes and date values, and the UserSessionData classes hold lists of this type.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class Machine102 implements Labeled {
    @SerializedName("b")
    public final String ReaderID;

    @SerializedName("c")
    public final String SetupType;

    @SerializedName("d")
    public final String Label;

    @SerializedName("e")
    public final String SerialNumber;

    @SerializedName("f")
    public final Boolean IsBusy;

    @SerializedName("g")
    public final Boolean IsReadyToVend;

    @SerializedName("h")
    public final Boolean IsOnline;

    @SerializedName("i")
    public final Integer MinutesRemaining;

    @SerializedName("j")
    public final Double BasePrice;

    @SerializedName("k")
    public final Date StateDate;

    /**
     * This is a wrapper object rather than a bare list, so the data under l is an object whose key
     * a holds the group names; getGroupArrayList reaches through it.
     */
    @SerializedName("l")
    public final Machine102.GroupArrayListWrapper GroupListWrapper;

    @SerializedName("m")
    public final Boolean VendWebService;

    @SerializedName("n")
    public final Boolean VendBluetooth;

    @SerializedName("o")
    public final String BluetoothMacAddress;

    @SerializedName("p")
    public final Boolean IsAltStatePossible;

    @SerializedName("q")
    public final Boolean IsAltBusy;

    @SerializedName("r")
    public final Boolean IsAltReadyToVend;

    @SerializedName("s")
    public final Integer AltMinutesRemaining;

    @SerializedName("t")
    public final Date AltStateDate;

    /**
     * Defaults give every boxed field a non-null value on a fresh instance; VendWebService is the
     * only flag that starts true.
     */
    public Machine102() {
        this.ReaderID = "";
        this.SetupType = "";
        this.Label = "";
        this.SerialNumber = "";
        this.IsBusy = false;
        this.IsReadyToVend = false;
        this.IsOnline = false;
        this.MinutesRemaining = 0;
        this.BasePrice = 0.0D;
        this.StateDate = new Date(0L);
        this.GroupListWrapper = new Machine102.GroupArrayListWrapper();
        this.VendWebService = true;
        this.VendBluetooth = false;
        this.BluetoothMacAddress = "";
        this.IsAltStatePossible = false;
        this.IsAltBusy = false;
        this.IsAltReadyToVend = false;
        this.AltMinutesRemaining = 0;
        this.AltStateDate = new Date(0L);
    }

    /**
     * Returns the wrapper's own list rather than a copy, so changes made through it appear in the
     * next getLabel. The raw ArrayList return type drops the String element type.
     */
    public ArrayList getGroupArrayList() {
        return this.GroupListWrapper.GroupArrayList;
    }

    @Override
    public String getLabel() {
        // Keys b, c, d, e and o are written with empty-string values; every other key takes the
        // instance's value. The l entry is built by hand from quote("l"), ":{", the wrapper's
        // label and "},", and that last piece also supplies the comma before m.
        return "{"
                + JsonBuilder.formatStringEntry("b", "")
                + ","
                + JsonBuilder.formatStringEntry("c", "")
                + ","
                + JsonBuilder.formatStringEntry("d", "")
                + ","
                + JsonBuilder.formatStringEntry("e", "")
                + ","
                + JsonBuilder.formatBooleanEntry("f", this.IsBusy)
                + ","
                + JsonBuilder.formatBooleanEntry("g", this.IsReadyToVend)
                + ","
                + JsonBuilder.formatBooleanEntry("h", this.IsOnline)
                + ","
                + JsonBuilder.formatIntegerEntry("i", this.MinutesRemaining)
                + ","
                + JsonBuilder.formatDoubleEntry("j", this.BasePrice)
                + ","
                + JsonBuilder.formatLongDateEntry("k", this.StateDate)
                + ","
                + JsonBuilder.quote("l")
                + ":{"
                + this.GroupListWrapper.getLabel()
                + "},"
                + JsonBuilder.formatBooleanEntry("m", this.VendWebService)
                + ","
                + JsonBuilder.formatBooleanEntry("n", this.VendBluetooth)
                + ","
                + JsonBuilder.formatStringEntry("o", "")
                + ","
                + JsonBuilder.formatBooleanEntry("p", this.IsAltStatePossible)
                + ","
                + JsonBuilder.formatBooleanEntry("q", this.IsAltBusy)
                + ","
                + JsonBuilder.formatBooleanEntry("r", this.IsAltReadyToVend)
                + ","
                + JsonBuilder.formatIntegerEntry("s", this.AltMinutesRemaining)
                + ","
                + JsonBuilder.formatLongDateEntry("t", this.AltStateDate)
                + "}";
    }

    /**
     * Holds the group names under Gson key a. Its getLabel yields a bare key and array with no
     * outer braces, so the caller must add them.
     */
    public static class GroupArrayListWrapper implements Labeled {
        @SerializedName("a")
        final ArrayList<String> GroupArrayList = new ArrayList();

        @Override
        public String getLabel() {
            StringBuilder ret_val = new StringBuilder();
            ret_val.append(JsonBuilder.quote("a"));
            ret_val.append(":");
            ret_val.append("[");

            // With two names, the output is the quoted key, a colon and [, then quote of the first
            // name, a comma, quote of the second name, then ]. The i + 1 < size check keeps a
            // comma from following the last name, and an empty list yields only the key and [].
            for (int i = 0; i < this.GroupArrayList.size(); ++i) {
                ret_val.append(JsonBuilder.quote(this.GroupArrayList.get(i)));
                if (i + 1 < this.GroupArrayList.size()) {
                    ret_val.append(",");
                }
            }

            ret_val.append("]");
            return ret_val.toString();
        }
    }
}
