/*
 * Session snapshot read by Gson, keyed by full names: location and user identity, card details,
 * machines, events, add-value amounts, offline vends, keys and settings. It has no getLabel. The
 * scalar fields, CardInformation and SettingsTreeMap start null and stay null when the data lacks
 * them, while the five lists are final and start empty.
 */
package com.rentedex.laundrylink.usersession.data;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public final class UserSessionData100 {
    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("LastRefreshDate")
    public Date LastRefreshDate;

    @SerializedName("LocationAddress")
    public String LocationAddress;

    @SerializedName("LocationName")
    public String LocationName;

    @SerializedName("LocationID")
    public String LocationID;

    @SerializedName("DatabaseID")
    public String DatabaseID;

    @SerializedName("HadSuccessfulLogin")
    public Boolean HadSuccessfulLogin;

    @SerializedName("UserID")
    public String UserID;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    @SerializedName("CardID")
    public String CardID;

    @SerializedName("FirstName")
    public String FirstName;

    @SerializedName("LastName")
    public String LastName;

    @SerializedName("CardInformation")
    public CardInformation CardInformation;

    /**
     * Its JSON key is MachineList, while UserSessionData101 reads the same list from
     * MachineArrayList; every other list key here differs in the same way.
     */
    @SerializedName("MachineList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList();

    @SerializedName("EventInfoList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList();

    @SerializedName("AddValueAmountList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList();

    @SerializedName("OfflineVendDataList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList();

    @SerializedName("EncryptionKeyList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList();

    /**
     * This is a TreeMap, so the settings iterate in sorted key order.
     */
    @SerializedName("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    public UserSessionData100() {
    }
}
