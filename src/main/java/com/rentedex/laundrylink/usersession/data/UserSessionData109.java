package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.BluetoothScanData;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.CommitCashRevalueData;
import com.rentedex.laundrylink.defs.CommitMoneyCardRevalueData;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.LastUsedVTMData;
import com.rentedex.laundrylink.defs.Machine105;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Same fields and order as UserSessionData108, except that machines are Machine105. Annotation
 * strings, field names and getLabel keys match one to one.
 */
public final class UserSessionData109 implements Labeled {

    @c_2("Version")
    public String Version;

    @c_2("Hash")
    public String Hash;

    @c_2("EmailAddress")
    public String EmailAddress;

    @c_2("Password")
    public String Password;

    /**
     * Boxed, so it can be null as well as true or false.
     */
    @c_2("HadSuccessfulLogin")
    public Boolean HadSuccessfulLogin;

    @c_2("FirstName")
    public String FirstName;

    @c_2("LastName")
    public String LastName;

    @c_2("UserID")
    public String UserID;

    @c_2("DatabaseID")
    public String DatabaseID;

    @c_2("LocationID")
    public String LocationID;

    @c_2("LocationName")
    public String LocationName;

    @c_2("LocationAddress")
    public String LocationAddress;

    @c_2("CardID")
    public String CardID;

    @c_2("LastRefreshDate")
    public Date LastRefreshDate;

    @c_2("CardInformation")
    public CardInformation CardInformation;

    /**
     * The element type here is Machine105. A list from UserSessionData108 holds Machine104 and has
     * to be converted element by element.
     */
    @c_2("MachineArrayList")
    public final ArrayList<Machine105> MachineArrayList = new ArrayList<Machine105>();

    @c_2("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * Starts null and can be reassigned, unlike the final collections, so readers must handle a
     * missing map.
     */
    @c_2("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap = null;

    @c_2("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList<Double>();

    @c_2("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList<OfflineVendData103>();

    @c_2("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList<String>();

    @c_2("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    @c_2("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Begins at 0 ms after the epoch. The reference is final and Date is mutable, so updates act
     * on this instance.
     */
    @c_2("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @c_2("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    @c_2("MachineAvailabilityArrayList")
    public final ArrayList<MachineAvailability> MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();

    /**
     * Also starts at 0 ms after the epoch, separate from LastBalanceAdjustmentDate, with its own
     * final instance.
     */
    @c_2("MachineAvailabilityRefreshDate")
    public final Date MachineAvailabilityRefreshDate = new Date(0);

    @c_2("CommitCashRevalueDataArrayList")
    public final ArrayList<CommitCashRevalueData> CommitCashRevalueDataArrayList = new ArrayList<CommitCashRevalueData>();

    @c_2("CommitMoneyCardRevalueDataArrayList")
    public final ArrayList<CommitMoneyCardRevalueData> CommitMoneyCardRevalueDataArrayList = new ArrayList<CommitMoneyCardRevalueData>();

    /**
     * Created at construction and final, so this object and LastUsedVTMData are never null and are
     * the same instances for the whole session.
     */
    @c_2("BluetoothScanData")
    public final BluetoothScanData BluetoothScanData = new BluetoothScanData();

    @c_2("LastUsedVTMData")
    public final LastUsedVTMData LastUsedVTMData = new LastUsedVTMData();

    @Override
    public String getLabel() {
        // Entries are emitted in declaration order and separated by ","; the final entry has no
        // comma. Adding a field means adding an entry here and a "," after the LastUsedVTMData
        // entry.
        return "{" +
            JsonBuilder.formatStringEntry("Version", Version) + "," +
            JsonBuilder.formatStringEntry("Hash", Hash) + "," +
            JsonBuilder.formatStringEntry("EmailAddress", EmailAddress) + "," +
            JsonBuilder.formatStringEntry("Password", Password) + "," +
            JsonBuilder.formatBooleanEntry("HadSuccessfulLogin", HadSuccessfulLogin) + "," +
            JsonBuilder.formatStringEntry("FirstName", FirstName) + "," +
            JsonBuilder.formatStringEntry("LastName", LastName) + "," +
            JsonBuilder.formatStringEntry("UserID", UserID) + "," +
            JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) + "," +
            JsonBuilder.formatStringEntry("LocationID", LocationID) + "," +
            JsonBuilder.formatStringEntry("LocationName", LocationName) + "," +
            JsonBuilder.formatStringEntry("LocationAddress", LocationAddress) + "," +
            JsonBuilder.formatStringEntry("CardID", CardID) + "," +
            JsonBuilder.formatDateEntry("LastRefreshDate", LastRefreshDate) + "," +
            JsonBuilder.formatObjectEntry("CardInformation", CardInformation) + "," +
            JsonBuilder.formatArrayEntry("MachineArrayList", MachineArrayList) + "," +
            JsonBuilder.formatArrayEntry("EventInfoArrayList", EventInfoArrayList) + "," +
            JsonBuilder.formatMapEntry("SettingsTreeMap", SettingsTreeMap) + "," +
            JsonBuilder.formatArrayEntry("AddValueAmountArrayList", AddValueAmountArrayList) + "," +
            JsonBuilder.formatArrayEntry("OfflineVendDataArrayList", OfflineVendDataArrayList) + "," +
            JsonBuilder.formatArrayEntry("EncryptionKeyArrayList", EncryptionKeyArrayList) + "," +
            JsonBuilder.formatObjectEntry("RateCounters", RateCounters) + "," +
            JsonBuilder.formatObjectEntry("StoreMessage", StoreMessage) + "," +
            JsonBuilder.formatDateEntry("LastBalanceAdjustmentDate", LastBalanceAdjustmentDate) + "," +
            JsonBuilder.formatArrayEntry("OfflineMachineDataArrayList", OfflineMachineDataArrayList) + "," +
            JsonBuilder.formatArrayEntry("MachineAvailabilityArrayList", MachineAvailabilityArrayList) + "," +
            JsonBuilder.formatDateEntry("MachineAvailabilityRefreshDate", MachineAvailabilityRefreshDate) + "," +
            JsonBuilder.formatArrayEntry("CommitCashRevalueDataArrayList", CommitCashRevalueDataArrayList) + "," +
            JsonBuilder.formatArrayEntry("CommitMoneyCardRevalueDataArrayList", CommitMoneyCardRevalueDataArrayList) + "," +
            JsonBuilder.formatObjectEntry("BluetoothScanData", BluetoothScanData) + "," +
            JsonBuilder.formatObjectEntry("LastUsedVTMData", LastUsedVTMData) +
            "}";
    }
}
