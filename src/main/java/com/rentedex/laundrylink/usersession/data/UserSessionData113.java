/*
 * Holds one user session as public, non-final fields mapped to fixed JSON keys by Gson
 * @SerializedName, including a RateCounters103 value and a list of serial numbers with its boolean
 * flag. The constructor creates empty lists and objects for the collection and counter fields,
 * sets two dates to time zero and sets the flag to false. The strings, the login flag,
 * LastRefreshDate, CardInformation and SettingsTreeMap stay null. getLabel concatenates one
 * JsonBuilder entry per field, in declaration order, inside braces.
 */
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

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Version and Hash use the same JSON keys as UserSessionDataHeader, so that type can read just
 * those two values from a document written from this class.
 */
public final class UserSessionData113 implements Labeled {

	@SerializedName("Version")
	public String Version;
	
	@SerializedName("Hash")
	public String Hash;
	
	@SerializedName("EmailAddress")
	public String EmailAddress;
	
	@SerializedName("Password")
	public String Password;
	
	/**
	 * A boxed Boolean, not set by the constructor, so it starts as null rather than false.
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
	
	@SerializedName("MachineArrayList")
	public ArrayList<Machine106> MachineArrayList;
	
	@SerializedName("EventInfoArrayList")
	public ArrayList<EventInfo> EventInfoArrayList;
	
	/**
	 * Not created by the constructor and so null on a new instance; as a TreeMap it keeps its
	 * String keys sorted.
	 */
	@SerializedName("SettingsTreeMap")
	public TreeMap<String, String> SettingsTreeMap;
	
	@SerializedName("AddValueAmountArrayList")
	public ArrayList<Double> AddValueAmountArrayList;
	
	@SerializedName("OfflineVendDataArrayList")
	public ArrayList<OfflineVendData>OfflineVendDataArrayList;
	
	@SerializedName("EncryptionKeyArrayList")
	public ArrayList<String> EncryptionKeyArrayList;
	
	/**
	 * The JSON key is RateCounters while the Java type is RateCounters103, so JSON read into this
	 * class under that key must fit the RateCounters103 structure.
	 */
	@SerializedName("RateCounters")
	public RateCounters103 RateCounters;
	
	@SerializedName("StoreMessage")
	public StoreMessage StoreMessage;
	
	@SerializedName("LastBalanceAdjustmentDate")
	public Date LastBalanceAdjustmentDate;
	
	@SerializedName("OfflineMachineDataArrayList")
	public ArrayList<OfflineMachineData> OfflineMachineDataArrayList;
	
	@SerializedName("MachineAvailabilityArrayList")
	public ArrayList<MachineAvailability> MachineAvailabilityArrayList;
	
	@SerializedName("MachineAvailabilityRefreshDate")
	public Date MachineAvailabilityRefreshDate;
	
	/**
	 * VendLogEntryData100 is not imported and resolves to this package.
	 */
	@SerializedName("VendLogEntryDataArrayList")
	public ArrayList<VendLogEntryData100> VendLogEntryDataArrayList;
	
	/**
	 * A list of plain strings; the constructor starts it empty, and because the field is not final
	 * it can later be replaced or set to null.
	 */
	@SerializedName("SkipHandshakeKeyVerificationSerialNumberArrayList")
	public ArrayList<String> SkipHandshakeKeyVerificationSerialNumberArrayList;
	
	/**
	 * Boxed, so it can be null, but the constructor starts it at false, unlike HadSuccessfulLogin.
	 */
	@SerializedName("LastResetSkipHandshakeKeyVerification")
	public Boolean LastResetSkipHandshakeKeyVerification;
	
	/**
	 * Starts every list empty, creates a new RateCounters103 and StoreMessage, and sets both dates
	 * to time zero; all other reference fields are left null.
	 */
	public UserSessionData113() {
		
		MachineArrayList = new ArrayList<Machine106>();
		EventInfoArrayList = new ArrayList<EventInfo>();
		AddValueAmountArrayList = new ArrayList<Double>();
		OfflineVendDataArrayList = new ArrayList<OfflineVendData>();
		EncryptionKeyArrayList = new ArrayList<String>();
		RateCounters = new RateCounters103();
		StoreMessage = new StoreMessage();
		LastBalanceAdjustmentDate = new Date(0);
		OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();
		MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();
		MachineAvailabilityRefreshDate = new Date(0);
		VendLogEntryDataArrayList = new ArrayList<VendLogEntryData100>();
		SkipHandshakeKeyVerificationSerialNumberArrayList = new ArrayList<String>();
		// The false literal is autoboxed to Boolean.FALSE, so a new instance never holds null here
		// until something assigns it.
		LastResetSkipHandshakeKeyVerification = false;
		
	}
	
	@Override
	public String getLabel() {
		
		// Entry order follows the field declarations, with commas between entries and none after
		// LastResetSkipHandshakeKeyVerification, so appending a field needs a comma added to that
		// line. Both Boolean fields go through formatBooleanEntry, and null values are passed on
		// unchanged.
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
