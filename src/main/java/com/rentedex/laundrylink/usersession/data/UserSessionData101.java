/*
 * Session snapshot with the fields of UserSessionData100, but each list's JSON key is the Java
 * field name, plus a GroupArrayList of Group entries. Like UserSessionData100, it has no label
 * method. Scalars, CardInformation and SettingsTreeMap stay null when absent, and the six lists
 * start empty.
 */
package com.rentedex.laundrylink.usersession.data;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Group;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public final class UserSessionData101 {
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
     * The elements are still the letter-keyed Machine102 records, even though the session keys
     * themselves are full names.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList();

    @SerializedName("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList();

    @SerializedName("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList();

    @SerializedName("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList();

    /**
     * UserSessionData100 has no such field, so data in its layout lacks this key and the list
     * stays empty.
     */
    @SerializedName("GroupArrayList")
    public final ArrayList<Group> GroupArrayList = new ArrayList();

    @SerializedName("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    /**
     * The body is empty because every list is initialized inline and the other fields default to
     * null.
     */
    public UserSessionData101() {
    }
}
