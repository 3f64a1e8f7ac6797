/*
 * Holds one user session as a Gson-mapped record whose public fields are bound to fixed JSON keys
 * by @SerializedName, independent of the Java names. Plain scalars start null, while the lists,
 * nested objects and both Date fields marked final start as empty or default instances. It
 * includes a machine-availability list and its own refresh date. getLabel walks all 27 fields in
 * declaration order and builds a brace-wrapped string from one JsonBuilder entry per field.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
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
 * Machine104 is imported from the defs package, while OfflineVendData103, which has no import,
 * resolves to this package.
 */
public final class UserSessionData107 implements Labeled {

    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean, so it can be null, meaning not yet set, as well as true or false.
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
     * The list holds Machine104 elements and starts empty; final stops reassignment but not adding
     * or removing items.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine104> MachineArrayList = new ArrayList<Machine104>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * Left null at construction, unlike the other collections, so callers must check for null; as
     * a TreeMap it keeps its String keys sorted.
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
     * The field's name matches its type, so in expressions within this class RateCounters and
     * StoreMessage refer to the fields; new RateCounters() still names the type.
     */
    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Initialised to epoch millisecond 0 rather than null, so a reader always gets a Date; its
     * value stays mutable through setTime.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @SerializedName("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    /**
     * Starts empty; its element type MachineAvailability comes from the defs package.
     */
    @SerializedName("MachineAvailabilityArrayList")
    public final ArrayList<MachineAvailability> MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();

    /**
     * Like LastBalanceAdjustmentDate, this starts at epoch millisecond 0 instead of null.
     */
    @SerializedName("MachineAvailabilityRefreshDate")
    public final Date MachineAvailabilityRefreshDate = new Date(0);

    /**
     * Builds "{", then 27 entries each chosen by field type, joined by 26 commas, then "}". Entry
     * order follows field order, and the final entry has no comma after it, so a field added at
     * the end needs a comma after the current last entry.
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
            JsonBuilder.formatDateEntry("MachineAvailabilityRefreshDate", MachineAvailabilityRefreshDate) +
            "}";
    }
}
