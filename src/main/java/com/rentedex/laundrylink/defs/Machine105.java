/*
 * Holds one machine's status as public fields that Gson fills from JSON by their @SerializedName
 * keys, and carries that state between Android components as a Parcelable. getLabel turns the
 * fields back into a JSON string through JsonBuilder. writeToParcel and the private Parcel
 * constructor are a matched pair that must write and read the same fields in the same order. Both
 * constructors start from the same default values, so a date the Parcel reader fails to parse
 * keeps its epoch default.
 */
package com.rentedex.laundrylink.defs;

import com.google.gson.annotations.SerializedName;
import app.laundry2.Labeled;
import app.util.CommonUtils;
import app.util.JsonBuilder;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Every field is public and named after its JSON key; the boxed types let Gson store null for a
 * key whose JSON value is null, and such a null must be replaced before writeToParcel, which
 * unboxes these fields.
 */
@SuppressWarnings("WeakerAccess")
public class Machine105 implements Parcelable, Labeled {
    @SerializedName("ReaderID")
    public String ReaderID;

    @SerializedName("SetupType")
    public String SetupType;

    @SerializedName("Label")
    public String Label;

    @SerializedName("SerialNumber")
    public String SerialNumber;

    @SerializedName("IsBusy")
    public Boolean IsBusy;

    @SerializedName("IsReadyToVend")
    public Boolean IsReadyToVend;

    @SerializedName("IsOnline")
    public Boolean IsOnline;

    @SerializedName("MinutesRemaining")
    public Integer MinutesRemaining;

    @SerializedName("BasePrice")
    public Double BasePrice;

    @SerializedName("StateDate")
    public Date StateDate;

    /**
     * Final because only the constructors create this list; the Parcel constructor creates it
     * empty and readStringList then fills that same object in place.
     */
    @SerializedName("GroupNameArrayList")
    public final ArrayList<String> GroupNameArrayList;

    @SerializedName("VendWebService")
    public Boolean VendWebService;

    @SerializedName("VendBluetooth")
    public Boolean VendBluetooth;

    @SerializedName("BluetoothMacAddress")
    public String BluetoothMacAddress;

    @SerializedName("IsAltStatePossible")
    public Boolean IsAltStatePossible;

    @SerializedName("IsAltBusy")
    public Boolean IsAltBusy;

    @SerializedName("IsAltReadyToVend")
    public Boolean IsAltReadyToVend;

    @SerializedName("AltMinutesRemaining")
    public Integer AltMinutesRemaining;

    @SerializedName("AltStateDate")
    public Date AltStateDate;

    @SerializedName("VTMType")
    public String VTMType;

    @SerializedName("VTMDeviceType")
    public String VTMDeviceType;

    @SerializedName("ManagementCardRequestIndex")
    public Integer ManagementCardRequestIndex;

    /**
     * Gson calls this no-argument constructor before filling fields, so any key missing from the
     * JSON keeps these values: empty strings, false flags except VendWebService, zero counts and
     * price, dates at the epoch (new Date(0)), and -1 for ManagementCardRequestIndex.
     */
    public Machine105() {
        ReaderID = "";
        SetupType = "";
        Label = "";
        SerialNumber = "";
        IsBusy = false;
        IsReadyToVend = false;
        IsOnline = false;
        MinutesRemaining = 0;
        BasePrice = 0.00d;
        StateDate = new Date(0);
        GroupNameArrayList = new ArrayList<>();
        VendWebService = true;
        VendBluetooth = false;
        BluetoothMacAddress = "";
        IsAltStatePossible = false;
        IsAltBusy = false;
        IsAltReadyToVend = false;
        AltMinutesRemaining = 0;
        AltStateDate = new Date(0);
        VTMType = "";
        VTMDeviceType = "";
        ManagementCardRequestIndex = -1;
    }

    // Serializes all fields as a JSON object.
    @Override
    public String getLabel() {
        // Every entry but the last is followed by a comma, and the keys match the @SerializedName
        // names, in field order rather than sorted.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("{")
                .append(JsonBuilder.formatStringEntry("ReaderID", ReaderID)).append(",")
                .append(JsonBuilder.formatStringEntry("SetupType", SetupType)).append(",")
                .append(JsonBuilder.formatStringEntry("Label", Label)).append(",")
                .append(JsonBuilder.formatStringEntry("SerialNumber", SerialNumber)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsBusy", IsBusy)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsReadyToVend", IsReadyToVend)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsOnline", IsOnline)).append(",")
                .append(JsonBuilder.formatIntegerEntry("MinutesRemaining", MinutesRemaining)).append(",")
                .append(JsonBuilder.formatDoubleEntry("BasePrice", BasePrice)).append(",")
                .append(JsonBuilder.formatDateEntry("StateDate", StateDate)).append(",")
                .append("\"GroupNameArrayList\":[");
        // Each name goes through JsonBuilder.quote and a comma is added only when another element
        // follows, so two names get one separating comma and an empty list gives just the
        // brackets.
        for (int i = 0; i < GroupNameArrayList.size(); i++) {
            stringBuilder.append(JsonBuilder.quote(GroupNameArrayList.get(i)));
            if (i + 1 < GroupNameArrayList.size()) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]").append(",")
                .append(JsonBuilder.formatBooleanEntry("VendWebService", VendWebService)).append(",")
                .append(JsonBuilder.formatBooleanEntry("VendBluetooth", VendBluetooth)).append(",")
                .append(JsonBuilder.formatStringEntry("BluetoothMacAddress", BluetoothMacAddress)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsAltStatePossible", IsAltStatePossible)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsAltBusy", IsAltBusy)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsAltReadyToVend", IsAltReadyToVend)).append(",")
                .append(JsonBuilder.formatIntegerEntry("AltMinutesRemaining", AltMinutesRemaining)).append(",")
                .append(JsonBuilder.formatDateEntry("AltStateDate", AltStateDate)).append(",")
                .append(JsonBuilder.formatStringEntry("VTMType", VTMType)).append(",")
                .append(JsonBuilder.formatStringEntry("VTMDeviceType", VTMDeviceType)).append(",")
                .append(JsonBuilder.formatIntegerEntry("ManagementCardRequestIndex", ManagementCardRequestIndex))
                .append("}");
        return stringBuilder.toString();
    }

    @Override
    public String toString() {
        // Same class-name-and-hash form as Object's default, so it shows no field values; getLabel
        // gives the field dump.
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public int describeContents() {
        // Zero flags mean the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Fixes the parcel layout that the Parcel constructor reads back; adding, removing or
     * reordering a write here without the matching read there shifts every later value. Flags go
     * out as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ReaderID);
        dest.writeString(SetupType);
        dest.writeString(Label);
        dest.writeString(SerialNumber);
        dest.writeInt(IsBusy ? 1 : 0);
        dest.writeInt(IsReadyToVend ? 1 : 0);
        dest.writeInt(IsOnline ? 1 : 0);
        dest.writeInt(MinutesRemaining);
        dest.writeDouble(BasePrice);
        // Dates travel as text in the format from CommonUtils.createUsDateFormat, and the reader
        // parses them with the same format, so any precision that format drops is lost in the
        // round trip.
        dest.writeString(CommonUtils.createUsDateFormat().format(StateDate));
        dest.writeStringList(GroupNameArrayList);
        dest.writeInt(VendWebService ? 1 : 0);
        dest.writeInt(VendBluetooth ? 1 : 0);
        dest.writeString(BluetoothMacAddress);
        dest.writeInt(IsAltStatePossible ? 1 : 0);
        dest.writeInt(IsAltBusy ? 1 : 0);
        dest.writeInt(IsAltReadyToVend ? 1 : 0);
        dest.writeInt(AltMinutesRemaining);
        dest.writeString(CommonUtils.createUsDateFormat().format(AltStateDate));
        dest.writeString(VTMType);
        dest.writeString(VTMDeviceType);
        dest.writeInt(ManagementCardRequestIndex);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild Machine105 objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<Machine105> CREATOR = new Parcelable.Creator<Machine105>() {
        public Machine105 createFromParcel(Parcel in) {
            return new Machine105(in);
        }

        public Machine105[] newArray(int size) {
            return new Machine105[size];
        }
    };

    /**
     * Assigns the same defaults as the public constructor before reading: most are overwritten at
     * once, but a date that fails to parse keeps new Date(0), and readStringList needs the list to
     * exist.
     */
    private Machine105(Parcel in) {
        ReaderID = "";
        SetupType = "";
        Label = "";
        SerialNumber = "";
        IsBusy = false;
        IsReadyToVend = false;
        IsOnline = false;
        MinutesRemaining = 0;
        BasePrice = 0.00d;
        StateDate = new Date(0);
        GroupNameArrayList = new ArrayList<>();
        VendWebService = true;
        VendBluetooth = false;
        BluetoothMacAddress = "";
        IsAltStatePossible = false;
        IsAltBusy = false;
        IsAltReadyToVend = false;
        AltMinutesRemaining = 0;
        AltStateDate = new Date(0);
        VTMType = "";
        VTMDeviceType = "";
        ManagementCardRequestIndex = -1;

        // Reads must follow writeToParcel's order exactly, since a Parcel carries no field names.
        ReaderID = in.readString();
        SetupType = in.readString();
        Label = in.readString();
        SerialNumber = in.readString();
        // Any nonzero int counts as true, matching the 1 or 0 written for flags.
        IsBusy = in.readInt() != 0;
        IsReadyToVend = in.readInt() != 0;
        IsOnline = in.readInt() != 0;
        MinutesRemaining = in.readInt();
        BasePrice = in.readDouble();

        // A null string makes requireNonNull throw NullPointerException, which is not caught; a
        // ParseException is only printed, leaving StateDate at the epoch.
        try {
            StateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Appends the parceled names into the empty list made above.
        in.readStringList(GroupNameArrayList);
        VendWebService = in.readInt() != 0;
        VendBluetooth = in.readInt() != 0;
        BluetoothMacAddress = in.readString();

        IsAltStatePossible = in.readInt() != 0;

        IsAltBusy = in.readInt() != 0;
        IsAltReadyToVend = in.readInt() != 0;
        AltMinutesRemaining = in.readInt();

        try {
            // Same handling as StateDate: a parse failure is printed and AltStateDate stays at the
            // epoch.
            AltStateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        VTMType = in.readString();
        VTMDeviceType = in.readString();
        ManagementCardRequestIndex = in.readInt();
    }
}
