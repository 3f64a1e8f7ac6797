package com.rentedex.laundrylink.usersession.data;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Group;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public final class UserSessionData101 {
    @c_2("Version")
    public String Version;

    @c_2("Hash")
    public String Hash;

    @c_2("LastRefreshDate")
    public Date LastRefreshDate;

    @c_2("LocationAddress")
    public String LocationAddress;

    @c_2("LocationName")
    public String LocationName;

    @c_2("LocationID")
    public String LocationID;

    @c_2("DatabaseID")
    public String DatabaseID;

    @c_2("HadSuccessfulLogin")
    public Boolean HadSuccessfulLogin;

    @c_2("UserID")
    public String UserID;

    @c_2("EmailAddress")
    public String EmailAddress;

    @c_2("Password")
    public String Password;

    @c_2("CardID")
    public String CardID;

    @c_2("FirstName")
    public String FirstName;

    @c_2("LastName")
    public String LastName;

    @c_2("CardInformation")
    public CardInformation CardInformation;

    @c_2("MachineArrayList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList();

    @c_2("EventInfoArrayList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList();

    @c_2("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList();

    @c_2("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList();

    @c_2("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList();

    /**
     * Holds Group objects, while each machine keeps its own group names as strings inside
     * Machine102.
     */
    @c_2("GroupArrayList")
    public final ArrayList<Group> GroupArrayList = new ArrayList();

    /**
     * The only container here without an initializer, so check it for null before use.
     */
    @c_2("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    public UserSessionData101() {
    }
}
