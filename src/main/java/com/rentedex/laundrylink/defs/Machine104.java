/*
 * Models one machine's reader state, with identity, busy and ready flags, remaining minutes,
 * price, group names, vending options and an alternate state. Gson binds it from JSON by the
 * serialized names, and getLabel writes it back as a JSON-shaped string. writeToParcel and the
 * private Parcel constructor copy it between Android components. Both share one field order, turn
 * booleans into 1 or 0 ints and dates into text from CommonUtils.createUsDateFormat, so a new
 * field must sit at the same position in both.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.CommonUtils;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class Machine104 implements Parcelable, Labeled
{
    @SerializedName(value = "ReaderID")
    public String ReaderID = "";

    @SerializedName(value = "SetupType")
    public String SetupType = "";

    @SerializedName(value = "Label")
    public String Label = "";

    @SerializedName(value = "SerialNumber")
    public String SerialNumber = "";

    /**
     * The flags and counts use boxed types, so Gson can store a JSON null in them; writeToParcel
     * unboxes each one, and a null there throws NullPointerException.
     */
    @SerializedName(value = "IsBusy")
    public Boolean IsBusy = false;

    @SerializedName(value = "IsReadyToVend")
    public Boolean IsReadyToVend = false;

    @SerializedName(value = "IsOnline")
    public Boolean IsOnline = false;

    @SerializedName(value = "MinutesRemaining")
    public Integer MinutesRemaining = 0;

    @SerializedName(value = "BasePrice")
    public Double BasePrice = 0.0;

    /**
     * Starts at the epoch rather than null, since writeToParcel formats it and the Parcel
     * constructor parses it back.
     */
    @SerializedName(value = "StateDate")
    public Date StateDate = new Date(0);

    /**
     * Kept final because the Parcel constructor fills this same list in place instead of replacing
     * it.
     */
    @SerializedName(value = "GroupNameArrayList")
    public final ArrayList<String> GroupNameArrayList = new ArrayList<>();

    @SerializedName(value = "VendWebService")
    public Boolean VendWebService = true;

    @SerializedName(value = "VendBluetooth")
    public Boolean VendBluetooth = false;

    @SerializedName(value = "BluetoothMacAddress")
    public String BluetoothMacAddress = "";

    @SerializedName(value = "IsAltStatePossible")
    public Boolean IsAltStatePossible = false;

    @SerializedName(value = "IsAltBusy")
    public Boolean IsAltBusy = false;

    @SerializedName(value = "IsAltReadyToVend")
    public Boolean IsAltReadyToVend = false;

    @SerializedName(value = "AltMinutesRemaining")
    public Integer AltMinutesRemaining = 0;

    @SerializedName(value = "AltStateDate")
    public Date AltStateDate = new Date(0);

    @SerializedName(value = "VTMType")
    public String VTMType = "";

    @SerializedName(value = "VTMDeviceType")
    public String VTMDeviceType = "";

    /**
     * Builds the label in one StringBuilder. Scalar fields go through JsonBuilder formatters,
     * while the group names are written by hand as an array of quoted values placed between
     * StateDate and the vending flags.
     */
    @Override
    public String getLabel() {
        StringBuilder ret = new StringBuilder();

        ret.append("{");

        ret.append(JsonBuilder.formatStringEntry("ReaderID", ReaderID));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("SetupType", SetupType));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("Label", Label));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("SerialNumber", SerialNumber));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsBusy", IsBusy));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsReadyToVend", IsReadyToVend));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsOnline", IsOnline));
        ret.append(",");
        ret.append(JsonBuilder.formatIntegerEntry("MinutesRemaining", MinutesRemaining));
        ret.append(",");
        ret.append(JsonBuilder.formatDoubleEntry("BasePrice", BasePrice));
        ret.append(",");
        ret.append(JsonBuilder.formatDateEntry("StateDate", StateDate));
        ret.append(",");
        ret.append("\"GroupNameArrayList\":[");

        // A comma follows an element only when another remains. For ["A","B"], "A" is written, i
        // becomes 1, 1 < 2 adds a comma, "B" is written, i becomes 2 and no comma follows. An
        // empty list gives [].
        int i = 0;
        while (i < GroupNameArrayList.size())
        {
            ret.append(JsonBuilder.quote(GroupNameArrayList.get(i)));
            i++;

            if (i < GroupNameArrayList.size())
            {
                ret.append(",");
            }
        }

        ret.append("]");

        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("VendWebService", VendWebService));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("VendBluetooth", VendBluetooth));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("BluetoothMacAddress", BluetoothMacAddress));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsAltStatePossible", IsAltStatePossible));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsAltBusy", IsAltBusy));
        ret.append(",");
        ret.append(JsonBuilder.formatBooleanEntry("IsAltReadyToVend", IsAltReadyToVend));
        ret.append(",");
        ret.append(JsonBuilder.formatIntegerEntry("AltMinutesRemaining", AltMinutesRemaining));
        ret.append(",");
        ret.append(JsonBuilder.formatDateEntry("AltStateDate", AltStateDate));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("VTMType", VTMType));
        ret.append(",");
        ret.append(JsonBuilder.formatStringEntry("VTMDeviceType", VTMDeviceType));

        ret.append("}");

        return ret.toString();
    }

    /**
     * Returns the class name, "@" and the hex hash code, the same form Object.toString uses.
     * hashCode is not overridden here, so the text only identifies the instance; getLabel is what
     * shows the field values.
     */
    @Override
    public String toString()
    {
        return getClass().getName() + "@" + Integer.toHexString(this.hashCode());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The order of writes is the wire format. The private constructor reads the same twenty-one
     * values in the same order, and a mismatch would shift every later field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(ReaderID);
        parcel.writeString(SetupType);
        parcel.writeString(Label);
        parcel.writeString(SerialNumber);
        // Booleans travel as ints, 1 for true and 0 for false; the reader treats any non-zero
        // value as true.
        parcel.writeInt(IsBusy ? 1 : 0);
        parcel.writeInt(IsReadyToVend ? 1 : 0);
        parcel.writeInt(IsOnline ? 1 : 0);
        parcel.writeInt(MinutesRemaining);
        parcel.writeDouble(BasePrice);
        // Dates travel as text from a fresh format instance, and the constructor parses them with
        // another instance from the same factory, so both sides use one pattern.
        parcel.writeString(CommonUtils.createUsDateFormat().format(StateDate));
        parcel.writeStringList(GroupNameArrayList);
        parcel.writeInt(VendWebService ? 1 : 0);
        parcel.writeInt(VendBluetooth ? 1 : 0);
        parcel.writeString(BluetoothMacAddress);
        parcel.writeInt(IsAltStatePossible ? 1 : 0);
        parcel.writeInt(IsAltBusy ? 1 : 0);
        parcel.writeInt(IsAltReadyToVend ? 1 : 0);
        parcel.writeInt(AltMinutesRemaining);
        parcel.writeString(CommonUtils.createUsDateFormat().format(AltStateDate));
        parcel.writeString(VTMType);
        parcel.writeString(VTMDeviceType);
    }

    /**
     * Leaves every field at its initializer, giving Gson and callers a default instance.
     */
    public Machine104()
    {
    }

    private Machine104(Parcel parcel)
    {
        ReaderID = parcel.readString();
        SetupType = parcel.readString();
        Label = parcel.readString();
        SerialNumber = parcel.readString();
        IsBusy = parcel.readInt() != 0;
        IsReadyToVend = parcel.readInt() != 0;
        IsOnline = parcel.readInt() != 0;
        MinutesRemaining = parcel.readInt();
        BasePrice = parcel.readDouble();

        // If the text does not parse, the stack trace is printed and StateDate keeps its epoch
        // default; the string was already consumed, so later reads stay aligned. A null string
        // instead throws NullPointerException from requireNonNull, which this catch does not
        // handle.
        try {
            DateFormat dateFormat = CommonUtils.createUsDateFormat();
            StateDate = dateFormat.parse(Objects.requireNonNull(parcel.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Fills the existing final list in place, since the field cannot be reassigned.
        parcel.readStringList(GroupNameArrayList);

        VendWebService = parcel.readInt() != 0;
        VendBluetooth = parcel.readInt() != 0;
        BluetoothMacAddress = parcel.readString();
        IsAltStatePossible = parcel.readInt() != 0;
        IsAltBusy = parcel.readInt() != 0;
        IsAltReadyToVend = parcel.readInt() != 0;
        AltMinutesRemaining = parcel.readInt();

        try {
            DateFormat dateFormat = CommonUtils.createUsDateFormat();
            // Same handling as StateDate: a parse failure leaves the epoch default, and a null
            // string throws.
            AltStateDate = dateFormat.parse(Objects.requireNonNull(parcel.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        VTMType = parcel.readString();
        VTMDeviceType = parcel.readString();
    }

    /**
     * Android finds this static CREATOR by name to rebuild Machine104 objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Machine104> CREATOR = new Parcelable.Creator<Machine104>() {
        @Override
        public Machine104 createFromParcel(Parcel in) {
            return new Machine104(in);
        }

        @Override
        public Machine104[] newArray(int size) {
            return new Machine104[size];
        }
    };
}
