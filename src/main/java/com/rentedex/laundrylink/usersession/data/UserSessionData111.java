/*
 * Holds one user session as public fields bound to fixed JSON keys through Gson @SerializedName,
 * ending with a list of VendLogEntryData100 records. The no-argument constructor creates an empty
 * instance for every final collection and nested object and sets both final dates to time zero.
 * Version, Hash, the identity and location strings, the login flag, LastRefreshDate,
 * CardInformation and SettingsTreeMap stay null until assigned. getLabel reads every field in
 * declaration order and concatenates one JsonBuilder entry per field inside braces, so the label
 * and the field list must be edited together.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.rentedex.laundrylink.defs.BluetoothScanData;
import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.CommitCashRevalueData;
import com.rentedex.laundrylink.defs.CommitMoneyCardRevalueData;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.LastUsedVTMData;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.MachineAvailability;
import com.rentedex.laundrylink.defs.OfflineMachineData;
import com.rentedex.laundrylink.defs.OfflineVendData;
import com.rentedex.laundrylink.defs.RateCounters;
import com.rentedex.laundrylink.defs.StoreMessage;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Field names match their JSON keys one to one; Version and Hash use the same keys as
 * UserSessionDataHeader, so that type can read just those two values from a document written from
 * this class.
 */
public final class UserSessionData111 implements Labeled {

	@SerializedName("Version")
	public String Version;
	
	@SerializedName("Hash")
	public String Hash;
	
	@SerializedName("EmailAddress")
	public String EmailAddress;
	
	@SerializedName("Password")
	public String Password;
	
	/**
	 * Boxed rather than primitive, so null is a possible value separate from false; nothing in
	 * this class assigns it.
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
	
	/**
	 * Not set in the constructor and therefore null on a new instance; only
	 * LastBalanceAdjustmentDate and MachineAvailabilityRefreshDate get a starting value.
	 */
	@SerializedName("LastRefreshDate")
	public Date LastRefreshDate;
	
	@SerializedName("CardInformation")
	public CardInformation CardInformation;
	
	@SerializedName("MachineArrayList")
	public final ArrayList<Machine106> MachineArrayList;
	
	@SerializedName("EventInfoArrayList")
	public final ArrayList<EventInfo> EventInfoArrayList;
	
	/**
	 * Stays null until assigned because the constructor skips it; when filled, the TreeMap keeps
	 * its String keys sorted in natural order.
	 */
	@SerializedName("SettingsTreeMap")
	public TreeMap<String, String> SettingsTreeMap;
	
	@SerializedName("AddValueAmountArrayList")
	public final ArrayList<Double> AddValueAmountArrayList;
	
	/**
	 * The element type is OfflineVendData from the defs package, which is imported above.
	 */
	@SerializedName("OfflineVendDataArrayList")
	public final ArrayList<OfflineVendData>OfflineVendDataArrayList;
	
	@SerializedName("EncryptionKeyArrayList")
	public final ArrayList<String> EncryptionKeyArrayList;
	
	@SerializedName("RateCounters")
	public final RateCounters RateCounters;
	
	@SerializedName("StoreMessage")
	public final StoreMessage StoreMessage;
	
	@SerializedName("LastBalanceAdjustmentDate")
	public final Date LastBalanceAdjustmentDate;
	
	@SerializedName("OfflineMachineDataArrayList")
	public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList;
	
	@SerializedName("MachineAvailabilityArrayList")
	public final ArrayList<MachineAvailability> MachineAvailabilityArrayList;
	
	@SerializedName("MachineAvailabilityRefreshDate")
	public final Date MachineAvailabilityRefreshDate;
	
	@SerializedName("CommitCashRevalueDataArrayList")
	public final ArrayList<CommitCashRevalueData> CommitCashRevalueDataArrayList;
	
	@SerializedName("CommitMoneyCardRevalueDataArrayList")
	public final ArrayList<CommitMoneyCardRevalueData> CommitMoneyCardRevalueDataArrayList;
	
	@SerializedName("BluetoothScanData")
	public final BluetoothScanData BluetoothScanData;
	
	@SerializedName("LastUsedVTMData")
	public final LastUsedVTMData LastUsedVTMData;
	
	/**
	 * VendLogEntryData100 is not imported, so it comes from this package; the list is final and
	 * starts empty.
	 */
	@SerializedName("VendLogEntryDataArrayList")
	public final ArrayList<VendLogEntryData100> VendLogEntryDataArrayList;
	
	/**
	 * Each final field must be assigned exactly once in this constructor or compilation fails, so
	 * adding a final field means adding a line here too.
	 */
	public UserSessionData111() {
		
		MachineArrayList = new ArrayList<Machine106>();
		EventInfoArrayList = new ArrayList<EventInfo>();
		AddValueAmountArrayList = new ArrayList<Double>();
		OfflineVendDataArrayList = new ArrayList<OfflineVendData>();
		EncryptionKeyArrayList = new ArrayList<String>();
		RateCounters = new RateCounters();
		StoreMessage = new StoreMessage();
		// Date(0) is zero milliseconds from the epoch, a non-null value that a caller can test for
		// before any real date is stored.
		LastBalanceAdjustmentDate = new Date(0);
		OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>(); 
	    MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();
		MachineAvailabilityRefreshDate = new Date(0);
		CommitCashRevalueDataArrayList = new ArrayList<CommitCashRevalueData>();
		CommitMoneyCardRevalueDataArrayList = new ArrayList<CommitMoneyCardRevalueData>();
		BluetoothScanData = new BluetoothScanData();
		LastUsedVTMData = new LastUsedVTMData();
		VendLogEntryDataArrayList = new ArrayList<VendLogEntryData100>();
		
	}
	
	@Override
	public String getLabel() {
		
		// The label is built by plain string concatenation, so entry order, commas and braces
		// depend entirely on these lines. The last entry, VendLogEntryDataArrayList, has no
		// trailing comma, and any field added after it needs one placed before it. Null values go
		// straight to JsonBuilder, which decides how they render.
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
				JsonBuilder.formatArrayEntry("CommitCashRevalueDataArrayList", CommitCashRevalueDataArrayList) + "," + 
				JsonBuilder.formatArrayEntry("CommitMoneyCardRevalueDataArrayList", CommitMoneyCardRevalueDataArrayList) + "," + 
				JsonBuilder.formatObjectEntry("BluetoothScanData", BluetoothScanData) + "," + 
				JsonBuilder.formatObjectEntry("LastUsedVTMData", LastUsedVTMData) + "," + 
				JsonBuilder.formatArrayEntry("VendLogEntryDataArrayList", VendLogEntryDataArrayList) +
				"}";
		
	}

}
