/*
 * Holds one user session as a Gson-mapped record, with each public field tied to a fixed JSON key
 * by @SerializedName, so Java renames leave stored keys unchanged. Plain scalars start null, while
 * the lists, nested objects and final Dates start as empty or default instances, SettingsTreeMap
 * being the one null collection. Its machine list holds Machine105 items. getLabel reads all 31
 * fields in declaration order and joins one JsonBuilder entry per field inside braces, with no
 * state of its own.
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
import com.rentedex.laundrylink.defs.Machine105;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Machine105 and the other defs types are imported, while OfflineVendData103, which has no import,
 * comes from this package.
 */
public final class UserSessionData109 implements Labeled {

    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean, so null stands for not yet known, separate from false.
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
     * The list holds Machine105 items and starts empty; final prevents replacing the list, not
     * changing its contents.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine105> MachineArrayList = new ArrayList<Machine105>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * Unlike every other collection here, this starts null, so callers must check for null; its
     * TreeMap keeps String keys in sorted order.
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
     * The field name equals its type name, so in expressions inside this class RateCounters refers
     * to the field, while new RateCounters() still uses the type; StoreMessage, BluetoothScanData
     * and LastUsedVTMData work the same way.
     */
    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Starts at epoch millisecond 0 rather than null; the Date itself is still mutable through
     * setTime.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @SerializedName("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    @SerializedName("MachineAvailabilityArrayList")
    public final ArrayList<MachineAvailability> MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();

    /**
     * Also starts at epoch millisecond 0, so readers never see null here.
     */
    @SerializedName("MachineAvailabilityRefreshDate")
    public final Date MachineAvailabilityRefreshDate = new Date(0);

    /**
     * Starts empty, like the money-card list after it; both are final references to mutable lists.
     */
    @SerializedName("CommitCashRevalueDataArrayList")
    public final ArrayList<CommitCashRevalueData> CommitCashRevalueDataArrayList = new ArrayList<CommitCashRevalueData>();

    @SerializedName("CommitMoneyCardRevalueDataArrayList")
    public final ArrayList<CommitMoneyCardRevalueData> CommitMoneyCardRevalueDataArrayList = new ArrayList<CommitMoneyCardRevalueData>();

    /**
     * Both nested objects below are built eagerly by their no-argument constructors, so they start
     * non-null.
     */
    @SerializedName("BluetoothScanData")
    public final BluetoothScanData BluetoothScanData = new BluetoothScanData();

    @SerializedName("LastUsedVTMData")
    public final LastUsedVTMData LastUsedVTMData = new LastUsedVTMData();

    /**
     * Returns "{", then 31 entries each formatted by field type (String, Boolean, Date, Map,
     * collection or object), separated by 30 commas, then "}". The last entry has no comma after
     * it, so a field appended at the end needs a comma added after LastUsedVTMData's entry.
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
