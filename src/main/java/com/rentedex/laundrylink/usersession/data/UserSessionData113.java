package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.OfflineVendData;
import com.rentedex.laundrylink.defs.RateCounters103;
import com.rentedex.laundrylink.defs.StoreMessage;

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Session data with non-final fields, so any member can be replaced or nulled after construction.
 * The constructor creates the lists, RateCounters, StoreMessage and the epoch dates, and sets the
 * new Boolean. Everything else starts as null.
 */
public final class UserSessionData113 implements Labeled {

	@c_2("Version")
	public String Version;
	
	@c_2("Hash")
	public String Hash;
	
	@c_2("EmailAddress")
	public String EmailAddress;
	
	@c_2("Password")
	public String Password;
	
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
	
	@c_2("MachineArrayList")
	public ArrayList<Machine106> MachineArrayList;
	
	@c_2("EventInfoArrayList")
	public ArrayList<EventInfo> EventInfoArrayList;
	
	@c_2("SettingsTreeMap")
	public TreeMap<String, String> SettingsTreeMap;
	
	@c_2("AddValueAmountArrayList")
	public ArrayList<Double> AddValueAmountArrayList;
	
	@c_2("OfflineVendDataArrayList")
	public ArrayList<OfflineVendData>OfflineVendDataArrayList;
	
	@c_2("EncryptionKeyArrayList")
	public ArrayList<String> EncryptionKeyArrayList;
	
	/**
	 * The key is still "RateCounters" while the type is RateCounters103, so anything reading this
	 * entry gets RateCounters103's shape under that name.
	 */
	@c_2("RateCounters")
	public RateCounters103 RateCounters;
	
	@c_2("StoreMessage")
	public StoreMessage StoreMessage;
	
	@c_2("LastBalanceAdjustmentDate")
	public Date LastBalanceAdjustmentDate;
	
	@c_2("OfflineMachineDataArrayList")
	public ArrayList<OfflineMachineData> OfflineMachineDataArrayList;
	
	@c_2("MachineAvailabilityArrayList")
	public ArrayList<MachineAvailability> MachineAvailabilityArrayList;
	
	@c_2("MachineAvailabilityRefreshDate")
	public Date MachineAvailabilityRefreshDate;
	
	@c_2("VendLogEntryDataArrayList")
	public ArrayList<VendLogEntryData100> VendLogEntryDataArrayList;
	
	/**
	 * Starts empty, not null, so it can be searched without a null check until something reassigns
	 * it.
	 */
	@c_2("SkipHandshakeKeyVerificationSerialNumberArrayList")
	public ArrayList<String> SkipHandshakeKeyVerificationSerialNumberArrayList;
	
	/**
	 * Declared as Boolean, not boolean, so it can hold null once reassigned, even though the
	 * constructor sets it to false.
	 */
	@c_2("LastResetSkipHandshakeKeyVerification")
	public Boolean LastResetSkipHandshakeKeyVerification;
	
	public UserSessionData113() {
		
		MachineArrayList = new ArrayList<Machine106>();
		EventInfoArrayList = new ArrayList<EventInfo>();
		AddValueAmountArrayList = new ArrayList<Double>();
		OfflineVendDataArrayList = new ArrayList<OfflineVendData>();
		EncryptionKeyArrayList = new ArrayList<String>();
		RateCounters = new RateCounters103();
		StoreMessage = new StoreMessage();
		// Zero milliseconds, the epoch, is used instead of null, so any later time compares after
		// it.
		LastBalanceAdjustmentDate = new Date(0);
		OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();
		MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();
		MachineAvailabilityRefreshDate = new Date(0);
		VendLogEntryDataArrayList = new ArrayList<VendLogEntryData100>();
		SkipHandshakeKeyVerificationSerialNumberArrayList = new ArrayList<String>();
		// Autoboxes to Boolean.FALSE, so unlike HadSuccessfulLogin this field is non-null right
		// after construction.
		LastResetSkipHandshakeKeyVerification = false;
		
	}
	
	@Override
	public String getLabel() {
		
		// Entries are joined with commas and the last one has none. The two handshake entries
		// close the object, so a new field appended after them also needs a comma added after
		// LastResetSkipHandshakeKeyVerification. Keys are typed by hand and must match the
		// annotation values.
		return "{" + JsonBuilder.formatStringEntry("Version", Version) + "," +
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
				JsonBuilder.formatArrayEntry("VendLogEntryDataArrayList", VendLogEntryDataArrayList) + "," +
				JsonBuilder.formatArrayEntry("SkipHandshakeKeyVerificationSerialNumberArrayList", SkipHandshakeKeyVerificationSerialNumberArrayList) + "," +
				JsonBuilder.formatBooleanEntry("LastResetSkipHandshakeKeyVerification", LastResetSkipHandshakeKeyVerification) +
				"}";
		
	}

}
