/*
 * Carries the same machine fields as Machine105 plus an AdditionalInformation string map, and adds
 * time arithmetic on them. Remaining time is derived from StateDate plus MinutesRemaining, or
 * AltStateDate plus AltMinutesRemaining, measured against the current clock, and elapsed time
 * comes from the same dates. The threshold checks, and isStillBusy which builds on them, read one
 * static Counted shared by all instances, so setMachineThresholds must run before any of them or
 * they throw. Parceling works as in Machine105, with the map appended after the other fields as a
 * count followed by key and value pairs.
 */
package com.rentedex.laundrylink.defs;

import com.google.gson.annotations.SerializedName;
import app.laundry2.Counted;
import app.laundry2.Labeled;
import app.util.CommonUtils;
import app.util.JsonBuilder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Machine106 implements Parcelable, Labeled {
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

    @SerializedName("GroupNameArrayList")
    public ArrayList<String> GroupNameArrayList;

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
     * A TreeMap keeps keys sorted, so writeToParcel emits the pairs in key order regardless of
     * insertion order.
     */
    @SerializedName("AdditionalInformation")
    public TreeMap<String, String> AdditionalInformation;

    /**
     * Gson uses this constructor first, so absent keys keep these defaults, including an empty map
     * rather than null.
     */
    public Machine106() {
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
        AdditionalInformation = new TreeMap<>();
    }

    /**
     * Static, so one threshold source serves every instance; it stays null until
     * setMachineThresholds is called.
     */
    private static Counted machineThresholds;

    /**
     * Replaces the thresholds for all instances at once, including objects created earlier.
     */
    public static void setMachineThresholds(Counted machineThresholds) {
        Machine106.machineThresholds = machineThresholds;
    }

    /**
     * Stores groupName when it is non-empty and otherwise stores groupTableTypeValue in its place;
     * groupName must be non-null because isEmpty is called on it, and no duplicate check is made.
     */
    public void addGroupName(String groupUuid, String groupTableTypeValue, String groupName) {
        if (!groupName.isEmpty()) {
            GroupNameArrayList.add(groupName);
        } else {
            GroupNameArrayList.add(groupTableTypeValue);
        }
    }

    /**
     * Returns true only when the state is younger than the minimum threshold, IsBusy is set, and
     * either some minutes remain or VendBluetooth is set. With a minimum of 5 and a maximum of 30,
     * a state 12 minutes old gives false even when busy, because it is neither over the maximum
     * nor under the minimum.
     */
    public boolean isStillBusy() {
        // The maximum check runs first, so a state at least getMaxValue minutes old is never busy
        // whatever IsBusy says; this call also throws when thresholds are unset.
        if (isStateOverThreshold()) {
            return false;
        }

        if (IsBusy && isStateUnderThreshold()) {
            return getMinutesRemaining() > 0 || VendBluetooth;
        }

        return false;
    }

    public int getMinutesRemaining() {
        // getSecondsRemaining() / 60 is integer division done before the float cast, so Math.ceil
        // receives a whole number and the result rounds down: 119 seconds gives 1, 59 gives 0.
        int minutesRemaining = (int) Math.ceil((float) (getSecondsRemaining() / 60));
        return minutesRemaining < 0 ? 0 : minutesRemaining;
    }

    /**
     * Computes the end time as StateDate plus MinutesRemaining minutes and asks
     * CommonUtils.secondsBetween for the span from now to it; a state set at 10:00 with 30 minutes
     * ends at 10:30, and any negative span becomes 0.
     */
    public int getSecondsRemaining() {
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(StateDate);
        endTime.add(Calendar.MINUTE, MinutesRemaining);
        int secondsRemaining = (int) CommonUtils.secondsBetween(new Date(), endTime.getTime());
        return secondsRemaining < 0 ? 0 : secondsRemaining;
    }

    // Serializes all fields as a JSON object.
    @Override
    public String getLabel() {
        // Same layout as the Machine105 label, with AdditionalInformation appended last through
        // JsonBuilder.formatMapEntry.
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
                .append(JsonBuilder.formatIntegerEntry("ManagementCardRequestIndex", ManagementCardRequestIndex)).append(",")
                .append(JsonBuilder.formatMapEntry("AdditionalInformation", AdditionalInformation))
                .append("}");
        return stringBuilder.toString();
    }

    public int getAltMinutesRemaining() {
        // The division rounds down as in getMinutesRemaining, but because getAltSecondsRemaining
        // adds 60 seconds, an alternate state whose end is exactly now still reports 1 minute.
        int minutesRemaining = (int) Math.ceil((float) (getAltSecondsRemaining() / 60));
        return minutesRemaining < 0 ? 0 : minutesRemaining;
    }

    /**
     * Like getSecondsRemaining but measured from AltStateDate plus AltMinutesRemaining.
     */
    public int getAltSecondsRemaining() {
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(AltStateDate);
        endTime.add(Calendar.MINUTE, AltMinutesRemaining);
        int secondsRemaining = (int) CommonUtils.secondsBetween(new Date(), endTime.getTime());
        // The extra minute is added before clamping: a raw span of -30 becomes 30, and -90 becomes
        // -30 and then 0.
        secondsRemaining += 60;
        return secondsRemaining < 0 ? 0 : secondsRemaining;
    }

    /**
     * Unclamped and measured in milliseconds. It does not add the 60 seconds that
     * getAltSecondsRemaining adds.
     */
    public int getAltSecondsRemainingPrecise() {
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(AltStateDate);
        endTime.add(Calendar.MINUTE, AltMinutesRemaining);
        double dSecondsRemaining = (double) CommonUtils.millisBetween(new Date(), endTime.getTime()) / DateUtils.SECOND_IN_MILLIS;
        // Rounds away from zero, so 1.2 s gives 2 and -1.2 s gives -2; a past end yields a
        // negative count rather than 0.
        int secondsRemaining = (int) (dSecondsRemaining < 0.0 ? Math.floor(dSecondsRemaining) : Math.ceil(dSecondsRemaining));
        return secondsRemaining;
    }

    /**
     * True once the alternate state is at least getMaxValue minutes old; throws RuntimeException
     * if setMachineThresholds has not been called.
     */
    public boolean isAltOverThreshold() {
        if (machineThresholds == null) {
            throw new RuntimeException("mMachineThresholds is null");
        }
        return getAltMinutesElapsed() >= machineThresholds.getMaxValue();
    }

    /**
     * True while the alternate state is younger than getMinValue minutes; between the two values
     * neither this nor isAltOverThreshold is true.
     */
    public boolean isAltUnderThreshold() {
        if (machineThresholds == null) {
            throw new RuntimeException("mMachineThresholds is null");
        }
        return getAltMinutesElapsed() < machineThresholds.getMinValue();
    }

    /**
     * Whole minutes since AltStateDate by the current clock.
     */
    public long getAltMinutesElapsed() {
        long millis = (new Date()).getTime() - AltStateDate.getTime();
        // Long division truncates toward zero, so 119,999 ms counts as 1 minute, and a date up to
        // a minute in the future gives 0.
        long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
        return minutes;
    }

    /**
     * Same rounding as getAltSecondsRemainingPrecise but for StateDate and MinutesRemaining, with
     * no clamping and no added minute.
     */
    public int getSecondsRemainingPrecise() {
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(StateDate);
        endTime.add(Calendar.MINUTE, MinutesRemaining);
        double dSecondsRemaining = (double) CommonUtils.millisBetween(new Date(), endTime.getTime()) / DateUtils.SECOND_IN_MILLIS;
        int secondsRemaining = (int) (dSecondsRemaining < 0.0 ? Math.floor(dSecondsRemaining) : Math.ceil(dSecondsRemaining));
        return secondsRemaining;
    }

    /**
     * Uses >=, so a state exactly at the maximum counts as over; isStillBusy calls this before any
     * other check.
     */
    public boolean isStateOverThreshold() {
        if (machineThresholds == null) {
            throw new RuntimeException("mMachineThresholds is null");
        }
        return getMinutesElapsed() >= machineThresholds.getMaxValue();
    }

    /**
     * Uses strict <, so a state exactly at the minimum is not under it, and isStillBusy then
     * returns false.
     */
    public boolean isStateUnderThreshold() {
        if (machineThresholds == null) {
            throw new RuntimeException("mMachineThresholds is null");
        }
        return getMinutesElapsed() < machineThresholds.getMinValue();
    }

    /**
     * Truncated like getAltMinutesElapsed; an object still holding the epoch default reports a
     * very large elapsed count.
     */
    public long getMinutesElapsed() {
        long millis = (new Date()).getTime() - StateDate.getTime();
        long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
        return minutes;
    }

    /////////////////////////////////////////////////////
    // Parcelable implementation

    @Override
    public String toString() {
        return getClass().getName() + "@" + Integer.toHexString(hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the same layout as Machine105 up to ManagementCardRequestIndex, then the map; the
     * Parcel constructor must read in the same order, and the boxed fields and the map must be
     * non-null here.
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
        // The entry count goes first so the reader knows how many key and value pairs follow.
        dest.writeInt(AdditionalInformation.size());
        for (Map.Entry<String, String> entry : AdditionalInformation.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<Machine106> CREATOR = new Parcelable.Creator<Machine106>() {
        public Machine106 createFromParcel(Parcel in) {
            return new Machine106(in);
        }

        public Machine106[] newArray(int size) {
            return new Machine106[size];
        }
    };

    /**
     * Defaults are assigned before reading so a date that fails to parse keeps new Date(0), and
     * readStringList and the map loop have containers to fill.
     */
    protected Machine106(Parcel in) {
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
        AdditionalInformation = new TreeMap<String, String>();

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

        try {
            // NullPointerException from a null string propagates; a ParseException is only printed
            // and the epoch default stays.
            StateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        in.readStringList(GroupNameArrayList);
        VendWebService = in.readInt() != 0;
        VendBluetooth = in.readInt() != 0;
        BluetoothMacAddress = in.readString();

        IsAltStatePossible = in.readInt() != 0;
        IsAltBusy = in.readInt() != 0;
        IsAltReadyToVend = in.readInt() != 0;
        AltMinutesRemaining = in.readInt();

        try {
            // Same as StateDate: a parse failure is printed and AltStateDate keeps the epoch.
            AltStateDate = CommonUtils.createUsDateFormat().parse(Objects.requireNonNull(in.readString()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        VTMType = in.readString();
        VTMDeviceType = in.readString();
        ManagementCardRequestIndex = in.readInt();
        // Reads the count written by writeToParcel, then that many key and value pairs; a repeated
        // key would overwrite the earlier value, though a TreeMap source never writes one.
        int additionalInfoSize = in.readInt();
        for (int i = 0; i < additionalInfoSize; ++i) {
            AdditionalInformation.put(in.readString(), in.readString());
        }
    }
}
