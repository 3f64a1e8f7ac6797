/*
 * Machine state record with the content of Machine102, but with full-name Gson keys, mutable
 * fields with inline defaults, and the group names held directly in a list. getLabel writes every
 * field under its own name with a StringBuilder, writing dates through formatDateEntry and the
 * group names as a hand-built array. A private constructor rebuilds an instance from an Android
 * Parcel by reading the values back in a fixed order.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;
import app.util.CommonUtils;

import app.laundry2.Labeled;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Machine103 implements Labeled {
    @SerializedName("ReaderID")
    public String ReaderID = "";

    @SerializedName("SetupType")
    public String SetupType = "";

    @SerializedName("Label")
    public String Label = "";

    @SerializedName("SerialNumber")
    public String SerialNumber = "";

    @SerializedName("IsBusy")
    public Boolean IsBusy = false;

    @SerializedName("IsReadyToVend")
    public Boolean IsReadyToVend = false;

    @SerializedName("IsOnline")
    public Boolean IsOnline = false;

    @SerializedName("MinutesRemaining")
    public Integer MinutesRemaining = 0;

    @SerializedName("BasePrice")
    public Double BasePrice = 0.0D;

    @SerializedName("StateDate")
    public Date StateDate = new Date(0L);

    /**
     * The list is final and initialized inline, so getLabel and the Parcel constructor can use it
     * without a null check. The Parcel constructor fills this same list rather than assigning a
     * new one.
     */
    @SerializedName("GroupNameArrayList")
    public final ArrayList<String> GroupNameArrayList = new ArrayList();

    @SerializedName("VendWebService")
    public Boolean VendWebService = true;

    @SerializedName("VendBluetooth")
    public Boolean VendBluetooth = false;

    @SerializedName("BluetoothMacAddress")
    public String BluetoothMacAddress = "";

    @SerializedName("IsAltStatePossible")
    public Boolean IsAltStatePossible = false;

    @SerializedName("IsAltBusy")
    public Boolean IsAltBusy = false;

    @SerializedName("IsAltReadyToVend")
    public Boolean IsAltReadyToVend = false;

    @SerializedName("AltMinutesRemaining")
    public Integer AltMinutesRemaining = 0;

    @SerializedName("AltStateDate")
    public Date AltStateDate = new Date(0L);

    /**
     * Every field already has its default from its initializer, so the body is empty; Gson then
     * overwrites whichever keys the data holds.
     */
    public Machine103() {
    }

    @Override
    public String getLabel() {
        StringBuilder ret_val = new StringBuilder();
        ret_val.append("{");
        ret_val.append(JsonBuilder.formatStringEntry("ReaderID", this.ReaderID));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatStringEntry("SetupType", this.SetupType));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatStringEntry("Label", this.Label));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatStringEntry("SerialNumber", this.SerialNumber));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsBusy", this.IsBusy));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsReadyToVend", this.IsReadyToVend));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsOnline", this.IsOnline));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatIntegerEntry("MinutesRemaining", this.MinutesRemaining));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatDoubleEntry("BasePrice", this.BasePrice));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatDateEntry("StateDate", this.StateDate));
        ret_val.append(",");
        // Each name goes through quote, and commas go only between names. One name yields a single
        // element with no comma, and an empty list yields "GroupNameArrayList":[].
        ret_val.append("\"GroupNameArrayList\":[");

        for (int i = 0; i < this.GroupNameArrayList.size(); ++i) {
            ret_val.append(JsonBuilder.quote(this.GroupNameArrayList.get(i)));
            if (i + 1 < this.GroupNameArrayList.size()) {
                ret_val.append(",");
            }
        }

        ret_val.append("]");
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("VendWebService", this.VendWebService));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("VendBluetooth", this.VendBluetooth));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatStringEntry("BluetoothMacAddress", this.BluetoothMacAddress));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsAltStatePossible", this.IsAltStatePossible));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsAltBusy", this.IsAltBusy));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatBooleanEntry("IsAltReadyToVend", this.IsAltReadyToVend));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatIntegerEntry("AltMinutesRemaining", this.AltMinutesRemaining));
        ret_val.append(",");
        ret_val.append(JsonBuilder.formatDateEntry("AltStateDate", this.AltStateDate));
        ret_val.append("}");
        return ret_val.toString();
    }

    /**
     * Values are read in exactly the order they were written to the Parcel, so moving, adding or
     * dropping a read shifts every later value into the wrong field. Booleans come back as ints,
     * and any nonzero value means true.
     */
    private Machine103(Parcel in) {
        this.ReaderID = in.readString();
        this.SetupType = in.readString();
        this.Label = in.readString();
        this.SerialNumber = in.readString();
        this.IsBusy = in.readInt() != 0;
        this.IsReadyToVend = in.readInt() != 0;
        this.IsOnline = in.readInt() != 0;
        this.MinutesRemaining = in.readInt();
        this.BasePrice = in.readDouble();

        // The date arrives as a string parsed with the formatter from
        // CommonUtils.createUsDateFormat. On ParseException the trace is printed and StateDate
        // keeps its initializer value, new Date(0L), because field initializers run before this
        // body. A null string makes requireNonNull throw NullPointerException, which is not caught
        // here and ends construction.
        try {
            this.StateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        // This reads into the existing final list instead of assigning a new one, which lets the
        // field stay final.
        in.readStringList(this.GroupNameArrayList);
        this.VendWebService = in.readInt() != 0;
        this.VendBluetooth = in.readInt() != 0;
        this.BluetoothMacAddress = in.readString();
        this.IsAltStatePossible = in.readInt() != 0;
        this.IsAltBusy = in.readInt() != 0;
        this.IsAltReadyToVend = in.readInt() != 0;
        this.AltMinutesRemaining = in.readInt();

        // The parse works as it does for StateDate: a ParseException leaves AltStateDate at
        // Date(0L).
        try {
            this.AltStateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }
}
