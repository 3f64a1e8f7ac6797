/*
 * Presents one pocket of a two-pocket machine as a Machine106 of its own, adding the pocket's
 * setup type, label and alt flag. The copy constructor takes the parent machine's state field by
 * field. The Parcel constructor and writeToParcel extend the parent's parcel form with the three
 * extra fields in one fixed order, and CREATOR uses that form to rebuild the object.
 */
package com.rentedex.laundrylink.defs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * One pocket of a two-pocket machine, shown as a machine of its own: a copy of the machine with the
 * pocket's setup type and label, and whether it is the alt pocket.
 */
public class SplitMachine extends Machine106 {
    public String SplitSetupType = "";

    public String SplitLabel = "";

    /**
     * A boxed Boolean that writeToParcel unboxes, so it must hold a value, not null, whenever the
     * object is parceled.
     */
    public Boolean SplitIsAlt = false;

    public SplitMachine() {
    }

    public SplitMachine(Machine106 copyFrom) {
        ReaderID = copyFrom.ReaderID;
        SetupType = copyFrom.SetupType;
        Label = copyFrom.Label;
        SerialNumber = copyFrom.SerialNumber;
        IsBusy = copyFrom.IsBusy;
        IsReadyToVend = copyFrom.IsReadyToVend;
        IsOnline = copyFrom.IsOnline;
        MinutesRemaining = copyFrom.MinutesRemaining;
        BasePrice = copyFrom.BasePrice;
        StateDate = copyFrom.StateDate;
        // A new list here and a new map for AdditionalInformation give the split machine its own
        // collections, so changing them leaves the source machine's untouched. The other fields
        // are plain assignments of values or references.
        GroupNameArrayList = new ArrayList<>(copyFrom.GroupNameArrayList);
        VendWebService = copyFrom.VendWebService;
        VendBluetooth = copyFrom.VendBluetooth;
        BluetoothMacAddress = copyFrom.BluetoothMacAddress;
        IsAltStatePossible = copyFrom.IsAltStatePossible;
        IsAltBusy = copyFrom.IsAltBusy;
        IsAltReadyToVend = copyFrom.IsAltReadyToVend;
        AltMinutesRemaining = copyFrom.AltMinutesRemaining;
        AltStateDate = copyFrom.AltStateDate;
        VTMType = copyFrom.VTMType;
        VTMDeviceType = copyFrom.VTMDeviceType;
        ManagementCardRequestIndex = copyFrom.ManagementCardRequestIndex;
        AdditionalInformation = new TreeMap<>(copyFrom.AdditionalInformation);
    }

    protected SplitMachine(Parcel in) {
        super(in);
        // Read after the parent's fields and in the same order writeToParcel writes them. A change
        // to one order must be made in the other as well.
        SplitSetupType = in.readString();
        SplitLabel = in.readString();
        SplitIsAlt = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(SplitSetupType);
        dest.writeString(SplitLabel);
        dest.writeInt(SplitIsAlt ? 1 : 0);
    }

    public static final Parcelable.Creator<SplitMachine> CREATOR = new Parcelable.Creator<SplitMachine>() {
        public SplitMachine createFromParcel(Parcel in) {
            return new SplitMachine(in);
        }

        public SplitMachine[] newArray(int size) {
            return new SplitMachine[size];
        }
    };
}
