package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Holder for one stored user session. Each annotation string equals its field name and the key
 * written for that field in getLabel, so a rename must change all three.
 */
public final class UserSessionData106 implements Labeled {

    @c_2("Version")
    public String Version;

    @c_2("Hash")
    public String Hash;

    @c_2("EmailAddress")
    public String EmailAddress;

    @c_2("Password")
    public String Password;

    /**
     * Boxed, so it can be null until set as well as true or false.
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
     * Final and created empty, like the other final lists here, so it is never null. Callers fill
     * or clear it in place.
     */
    @c_2("MachineArrayList")
    public final ArrayList<Machine103> MachineArrayList = new ArrayList<Machine103>();

    @c_2("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList<EventInfo>();

    /**
     * Unlike the lists, this map starts null and can be reassigned, so readers must check for
     * null.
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
     * Starts at 0 ms after the epoch. The reference is final but Date is mutable, so any change
     * goes through this same instance.
     */
    @c_2("LastBalanceAdjustmentDate")
    public final Date LastBalanceAdjustmentDate = new Date(0);

    @c_2("OfflineMachineDataArrayList")
    public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();

    @Override
    public String getLabel() {
        // Entries follow declaration order and are joined by ",", with none after the last. A new
        // field needs its own entry and a "," added to the previous last entry.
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
