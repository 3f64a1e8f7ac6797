/*
 * Holds one user session as a Gson-mapped record, with each public field bound to a fixed JSON key
 * by @SerializedName. Scalar fields start null, and all collections except SettingsTreeMap, plus
 * every nested object and every final Date, start as empty or default instances. Beyond login,
 * location, card, machine and settings data, it carries lists of cash and money-card revalue
 * commits, Bluetooth scan data and last-used VTM data. getLabel reads all 31 fields in declaration
 * order and returns a brace-wrapped string with one JsonBuilder entry per field.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.BluetoothScanData;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.CommitCashRevalueData;
import com.rentedex.laundrylink.defs.CommitMoneyCardRevalueData;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.LastUsedVTMData;
import com.rentedex.laundrylink.defs.Machine104;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * The defs types come in through imports, while OfflineVendData103, which has none, resolves to
 * this package.
 */
public final class UserSessionData108 implements Labeled {

    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean that stays null until it is set, so null, false and true are three separate
     * states.
     */
    @SerializedName("HadSuccessfulLogin")
    public Boolean HadSuccessfulLogin;

    @SerializedName("FirstName")
    public String FirstName;

    @SerializedName("LastName")
    public String LastName;

    @SerializedName("UserID")
    public String UserID;

    @SerializedName("DatabaseID")
    public String DatabaseID;

    @SerializedName("LocationID")
    public String LocationID;

    @SerializedName("LocationName")
    public String LocationName;

    @SerializedName("LocationAddress")
    public String LocationAddress;

    @SerializedName("CardID")
    public String CardID;

    @SerializedName("LastRefreshDate")
    public Date LastRefreshDate;

    @SerializedName("CardInformation")
    public CardInformation CardInformation;

    /**
     * The list holds Machine104 items and starts empty; final blocks reassignment only, so its
     * contents can still change.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine104> MachineArrayList = new ArrayList<Machine104>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * The only collection that starts null, so it must be checked before use; a TreeMap iterates
     * its String keys in sorted order.
     */
    @SerializedName("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap = null;

    @SerializedName("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList<Double>();

    @SerializedName("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList<OfflineVendData103>();

    @SerializedName("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList<String>();

    /**
     * The field shares its type's simple name, so in expressions inside this class RateCounters
     * means the field; the same holds for StoreMessage, BluetoothScanData and LastUsedVTMData.
     */
    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Starts at epoch millisecond 0, not null; final pins the reference, but setTime can still
     * change the value.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @SerializedName("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    @SerializedName("MachineAvailabilityArrayList")
    public final ArrayList<MachineAvailability> MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();

    /**
     * Also starts at epoch millisecond 0, so a reader never gets null here.
     */
    @SerializedName("MachineAvailabilityRefreshDate")
    public final Date MachineAvailabilityRefreshDate = new Date(0);

    /**
     * Starts empty, as does the money-card list below; both are final references to mutable lists.
     */
    @SerializedName("CommitCashRevalueDataArrayList")
    public final ArrayList<CommitCashRevalueData> CommitCashRevalueDataArrayList = new ArrayList<CommitCashRevalueData>();

    @SerializedName("CommitMoneyCardRevalueDataArrayList")
    public final ArrayList<CommitMoneyCardRevalueData> CommitMoneyCardRevalueDataArrayList = new ArrayList<CommitMoneyCardRevalueData>();

    /**
     * Nested objects are created eagerly by their no-argument constructors, so they are never null
     * after construction.
     */
    @SerializedName("BluetoothScanData")
    public final BluetoothScanData BluetoothScanData = new BluetoothScanData();

    @SerializedName("LastUsedVTMData")
    public final LastUsedVTMData LastUsedVTMData = new LastUsedVTMData();

    /**
     * Returns "{", then 31 entries whose formatter is chosen by field type, joined by 30 commas,
     * then "}". Entries follow field declaration order, and the last one, LastUsedVTMData, has no
     * comma after it, so adding a field at the end means adding a comma after that entry first.
     */
    @Override
    public String getLabel() {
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
