package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;

/**
 * Short-key machine record with keys b to t. Group names sit in a nested wrapper, so the "l" entry
 * is an object holding a list, not a bare array.
 */
public class Machine102 implements Labeled {
    @c_2("b")
    public final String ReaderID;

    @c_2("c")
    public final String SetupType;

    @c_2("d")
    public final String Label;

    @c_2("e")
    public final String SerialNumber;

    @c_2("f")
    public final Boolean IsBusy;

    @c_2("g")
    public final Boolean IsReadyToVend;

    @c_2("h")
    public final Boolean IsOnline;

    @c_2("i")
    public final Integer MinutesRemaining;

    @c_2("j")
    public final Double BasePrice;

    @c_2("k")
    public final Date StateDate;

    /**
     * Final and built in the constructor, so getGroupArrayList never meets a null wrapper.
     */
    @c_2("l")
    public final Machine102.GroupArrayListWrapper GroupListWrapper;

    @c_2("m")
    public final Boolean VendWebService;

    @c_2("n")
    public final Boolean VendBluetooth;

    @c_2("o")
    public final String BluetoothMacAddress;

    @c_2("p")
    public final Boolean IsAltStatePossible;

    @c_2("q")
    public final Boolean IsAltBusy;

    @c_2("r")
    public final Boolean IsAltReadyToVend;

    @c_2("s")
    public final Integer AltMinutesRemaining;

    @c_2("t")
    public final Date AltStateDate;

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
        // VendWebService is the only flag that starts as true.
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
     * Returns the wrapper's own list, not a copy, so adding to it changes what getLabel writes.
     * The raw ArrayList return type drops the String element type.
     */
    public ArrayList getGroupArrayList() {
        return this.GroupListWrapper.GroupArrayList;
    }

    /**
     * The wrapper's label has no braces of its own, so they are added here. With groups "A" and
     * "B" the entry reads "l":{"a":["A","B"]}.
     */
    @Override
    public String getLabel() {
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
     * Holds the group names under key "a". The field is package-private, so code outside the
     * package reaches it through getGroupArrayList.
     */
    public static class GroupArrayListWrapper implements Labeled {
        @c_2("a")
        final ArrayList<String> GroupArrayList = new ArrayList();

        @Override
        public String getLabel() {
            StringBuilder ret_val = new StringBuilder();
            ret_val.append(JsonBuilder.quote("a"));
            ret_val.append(":");
            ret_val.append("[");

            // A comma goes only between elements, so one element gives ["A"] and an empty list
            // gives [].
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
