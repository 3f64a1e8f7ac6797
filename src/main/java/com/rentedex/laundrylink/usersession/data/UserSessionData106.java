/*
 * Holds one user session as a Gson-mapped record in which every public field carries an explicit
 * JSON key through @SerializedName, so renaming a Java field leaves its stored key unchanged.
 * Scalar fields start null, but every collection except SettingsTreeMap and every nested object
 * starts as an empty or default instance that callers can fill without a null check. getLabel
 * reads all 25 fields in declaration order and joins one JsonBuilder entry per field into a
 * brace-wrapped, comma-separated string, holding no state of its own.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Machine103 and OfflineVendData103 are not imported, so Java resolves them to classes in this
 * same package.
 */
public final class UserSessionData106 implements Labeled {

    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean, so until it is set it holds null, a third state that is distinct from
     * false.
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
     * Final only fixes the reference, so the list itself stays mutable, and it starts empty rather
     * than null.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine103> MachineArrayList = new ArrayList<Machine103>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * The only collection left null at construction, so any reader must check for null first; as a
     * TreeMap it iterates keys in natural String order, e.g. "a" before "b".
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
     * The field has the same simple name as its type, so inside this class RateCounters in an
     * expression means this field, while after new it still names the type; StoreMessage behaves
     * the same way.
     */
    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Starts at epoch millisecond 0 instead of null; final fixes the reference, but the Date's
     * time can still change through setTime.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @SerializedName("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    /**
     * Concatenates "{", then 25 entries, then "}", with the formatter chosen by field type:
     * String, Boolean, Date, Map, collection, or other object. There are 24 commas and none after
     * the last entry, so a field appended at the end needs a comma added after the entry before
     * it.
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
            JsonBuilder.formatArrayEntry("OfflineMachineDataArrayList", OfflineMachineDataArrayList) +
            "}";
    }
}
