/*
 * Holds one saved user session as plain Gson fields, each under a single name, keeping every field
 * of UserSessionData104. It switches the machine list to Machine103 and adds a list of offline
 * machine data as its last field. getLabel writes every field under its Gson name in declaration
 * order, with dates through formatDateEntry and lists through formatArrayEntry, so the output
 * lines up key for key with what Gson reads.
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

public final class UserSessionData105 implements Labeled
{
    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean, so it is null when never set or absent from the input.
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

    /**
     * Not initialized, so it stays null until it is assigned or read, and formatObjectEntry
     * receives it as it is.
     */
    @SerializedName("CardInformation")
    public CardInformation CardInformation;

    /**
     * Machine103 is the only changed element type compared with UserSessionData104; the other
     * lists keep their earlier types.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine103> MachineArrayList = new ArrayList<>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<>();

    /**
     * Null until it is assigned or read, unlike the final list fields that start empty.
     */
    @SerializedName("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    @SerializedName("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList<>();

    @SerializedName("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList<>();

    @SerializedName("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList<>();

    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    /**
     * Created empty along with the instance; the reference is final, so updates must change the
     * object itself.
     */
    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Starts at zero milliseconds since the epoch, and only the Date object itself can change, not
     * the reference.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    /**
     * A final list that starts empty on a newly constructed object; it is the last field declared
     * and the last entry written.
     */
    @SerializedName("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<>();

    /**
     * Keeps the UserSessionData104 entry order and appends OfflineMachineDataArrayList at the end,
     * with every key equal to its SerializedName so Gson reads the output under the same names.
     */
    @Override
    public String getLabel()
    {
        return "{" + JsonBuilder.formatStringEntry("Version", Version) +
                "," + JsonBuilder.formatStringEntry("Hash", Hash) +
                "," + JsonBuilder.formatStringEntry("EmailAddress", EmailAddress) +
                "," + JsonBuilder.formatStringEntry("Password", Password) +
                "," + JsonBuilder.formatBooleanEntry("HadSuccessfulLogin", HadSuccessfulLogin) +
                "," + JsonBuilder.formatStringEntry("FirstName", FirstName) +
                "," + JsonBuilder.formatStringEntry("LastName", LastName) +
                "," + JsonBuilder.formatStringEntry("UserID", UserID) +
                "," + JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) +
                "," + JsonBuilder.formatStringEntry("LocationID", LocationID) +
                "," + JsonBuilder.formatStringEntry("LocationName", LocationName) +
                "," + JsonBuilder.formatStringEntry("LocationAddress", LocationAddress) +
                "," + JsonBuilder.formatStringEntry("CardID", CardID) +
                "," + JsonBuilder.formatDateEntry("LastRefreshDate", LastRefreshDate) +
                "," + JsonBuilder.formatObjectEntry("CardInformation", CardInformation) +
                "," + JsonBuilder.formatArrayEntry("MachineArrayList", MachineArrayList) +
                "," + JsonBuilder.formatArrayEntry("EventInfoArrayList", EventInfoArrayList) +
                "," + JsonBuilder.formatMapEntry("SettingsTreeMap", SettingsTreeMap) +
                "," + JsonBuilder.formatArrayEntry("AddValueAmountArrayList", AddValueAmountArrayList) +
                "," + JsonBuilder.formatArrayEntry("OfflineVendDataArrayList", OfflineVendDataArrayList) +
                "," + JsonBuilder.formatArrayEntry("EncryptionKeyArrayList", EncryptionKeyArrayList) +
                "," + JsonBuilder.formatObjectEntry("RateCounters", RateCounters) +
                "," + JsonBuilder.formatObjectEntry("StoreMessage", StoreMessage) +
                "," + JsonBuilder.formatDateEntry("LastBalanceAdjustmentDate", LastBalanceAdjustmentDate) +
                "," + JsonBuilder.formatArrayEntry("OfflineMachineDataArrayList", OfflineMachineDataArrayList) +
                "}";
    }
}
