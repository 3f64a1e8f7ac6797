package com.rentedex.laundrylink.usersession.data;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Older session layout. Its list keys end in "List" (MachineList, EventInfoList and so on), where
 * UserSessionData101 uses the field names. Both layouts hold Machine102 and OfflineVendData103
 * items.
 */
public final class UserSessionData100 {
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

    /**
     * Boxed Boolean, so it is null until set, not false.
     */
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

    @c_2("MachineList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList();

    @c_2("EventInfoList")
    public final ArrayList<EventInfo> EventInfoArrayList = new ArrayList();

    @c_2("AddValueAmountList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList();

    @c_2("OfflineVendDataList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList();

    @c_2("EncryptionKeyList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList();

    /**
     * Has no initializer, unlike the lists, so it stays null until assigned.
     */
    @c_2("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    public UserSessionData100() {
    }
}
