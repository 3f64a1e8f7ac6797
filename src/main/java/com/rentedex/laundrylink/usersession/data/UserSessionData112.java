/*
 * Holds one user session as public fields mapped to fixed JSON keys with Gson @SerializedName; the
 * fields are not final. The constructor still gives each list, the store message and two dates a
 * starting value. Empty lists, a new StoreMessage and time-zero dates are assigned, while strings,
 * the login flag, LastRefreshDate, CardInformation and SettingsTreeMap stay null. getLabel walks
 * the fields in declaration order and joins one JsonBuilder entry per field into a brace-wrapped,
 * comma-separated string.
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
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Version and Hash carry the same JSON keys that UserSessionDataHeader maps, so that header type
 * can read them from a document written from this class.
 */
public final class UserSessionData112 implements Labeled {

	@SerializedName("Version")
	public String Version;
	
	@SerializedName("Hash")
	public String Hash;
	
	@SerializedName("EmailAddress")
	public String EmailAddress;
	
	@SerializedName("Password")
	public String Password;
	
	/**
	 * Boxed Boolean, so it can be null as well as true or false; the constructor does not set it.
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
	 * Not final, so callers can replace the whole list, including with null, and any code that
	 * reads it cannot assume the constructor's empty list is still in place.
	 */
	@SerializedName("MachineArrayList")
	public ArrayList<Machine106> MachineArrayList;
	
	@SerializedName("EventInfoArrayList")
	public ArrayList<EventInfo> EventInfoArrayList;
	
	/**
	 * The constructor does not create this map, so it is null on a new instance; once set, a
	 * TreeMap keeps its keys in ascending String order.
	 */
	@SerializedName("SettingsTreeMap")
	public TreeMap<String, String> SettingsTreeMap;
	
	@SerializedName("AddValueAmountArrayList")
	public ArrayList<Double> AddValueAmountArrayList;
	
	@SerializedName("OfflineVendDataArrayList")
	public ArrayList<OfflineVendData>OfflineVendDataArrayList;
	
	@SerializedName("EncryptionKeyArrayList")
	public ArrayList<String> EncryptionKeyArrayList;
	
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
	 * Assigns a starting value to the lists, the store message and the two dates; every other
	 * reference field is left at null.
	 */
	public UserSessionData112() {
		
		MachineArrayList = new ArrayList<Machine106>();
		EventInfoArrayList = new ArrayList<EventInfo>();
		AddValueAmountArrayList = new ArrayList<Double>();
		OfflineVendDataArrayList = new ArrayList<OfflineVendData>();
		EncryptionKeyArrayList = new ArrayList<String>();
		StoreMessage = new StoreMessage();
		// Date(0) is time zero, a fixed non-null value that stands before any real date.
		LastBalanceAdjustmentDate = new Date(0);
		OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>();
		MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();
		MachineAvailabilityRefreshDate = new Date(0);
		VendLogEntryDataArrayList = new ArrayList<VendLogEntryData100>();
		
	}
	
	@Override
	public String getLabel() {
		
		// Entries appear in field declaration order, joined by commas, with none after the last
		// one, so appending a field also means adding a comma to the line above it. Null fields
		// are handed to JsonBuilder as they are.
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
				JsonBuilder.formatObjectEntry("StoreMessage", StoreMessage) + "," + 
				JsonBuilder.formatDateEntry("LastBalanceAdjustmentDate", LastBalanceAdjustmentDate) + "," + 
				JsonBuilder.formatArrayEntry("OfflineMachineDataArrayList", OfflineMachineDataArrayList) + "," + 
				JsonBuilder.formatArrayEntry("MachineAvailabilityArrayList", MachineAvailabilityArrayList) + "," + 
				JsonBuilder.formatDateEntry("MachineAvailabilityRefreshDate", MachineAvailabilityRefreshDate) + "," + 
				JsonBuilder.formatArrayEntry("VendLogEntryDataArrayList", VendLogEntryDataArrayList) +
				"}";
		
	}

}
