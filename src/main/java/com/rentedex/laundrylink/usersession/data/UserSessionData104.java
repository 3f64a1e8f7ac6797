/*
 * Holds one saved user session as plain Gson fields, each under a single name, and now stores defs
 * EventInfo entries directly, so it has no conversion helper. Compared with UserSessionData103 it
 * adds a store message and a last balance adjustment date, both final and created along with the
 * instance. getLabel writes every field under its Gson name in declaration order and ends with
 * these two new entries.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public final class UserSessionData104 implements Labeled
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
     * Not initialized, so it stays null until it is assigned or read.
     */
    @SerializedName("CardInformation")
    public CardInformation CardInformation;

    /**
     * The element types Machine102 and OfflineVendData103 stay the same as in UserSessionData103;
     * each final list starts empty.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList<>();

    /**
     * The entries are already the defs EventInfo type, so no summary conversion method is present.
     */
    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<>();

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
     * Created as an empty StoreMessage along with the instance; the reference is final, so changes
     * go through the object itself.
     */
    @SerializedName("StoreMessage")
    public final StoreMessage StoreMessage = new StoreMessage();

    /**
     * Starts at zero milliseconds since the epoch; only the Date object itself can change, because
     * the field cannot be reassigned.
     */
    @SerializedName("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    /**
     * LastRefreshDate now goes through formatDateEntry instead of formatLongDateEntry, and
     * StoreMessage and LastBalanceAdjustmentDate are appended after RateCounters, keeping
     * declaration order.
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
                "}";
    }
}
