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

import j5.c_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Session data whose lists, nested objects and dates are all created by the constructor, so only
 * the values declared before MachineArrayList, plus SettingsTreeMap, start as null.
 * VendLogEntryDataArrayList is the last field and the last entry in getLabel.
 */
public final class UserSessionData111 implements Labeled {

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
	
	/**
	 * From here down, every field except SettingsTreeMap is final. These references are set once
	 * and can be mutated but never replaced, so callers add to them rather than assign.
	 */
	@c_2("MachineArrayList")
	public final ArrayList<Machine106> MachineArrayList;
	
	@c_2("EventInfoArrayList")
	public final ArrayList<EventInfo> EventInfoArrayList;
	
	/**
	 * Not final and not created by the constructor, so it stays null until assigned.
	 */
	@c_2("SettingsTreeMap")
	public TreeMap<String, String> SettingsTreeMap;
	
	@c_2("AddValueAmountArrayList")
	public final ArrayList<Double> AddValueAmountArrayList;
	
	/**
	 * The element type is OfflineVendData from defs.
	 */
	@c_2("OfflineVendDataArrayList")
	public final ArrayList<OfflineVendData>OfflineVendDataArrayList;
	
	@c_2("EncryptionKeyArrayList")
	public final ArrayList<String> EncryptionKeyArrayList;
	
	@c_2("RateCounters")
	public final RateCounters RateCounters;
	
	@c_2("StoreMessage")
	public final StoreMessage StoreMessage;
	
	@c_2("LastBalanceAdjustmentDate")
	public final Date LastBalanceAdjustmentDate;
	
	@c_2("OfflineMachineDataArrayList")
	public final ArrayList<OfflineMachineData> OfflineMachineDataArrayList;
	
	@c_2("MachineAvailabilityArrayList")
	public final ArrayList<MachineAvailability> MachineAvailabilityArrayList;
	
	@c_2("MachineAvailabilityRefreshDate")
	public final Date MachineAvailabilityRefreshDate;
	
	@c_2("CommitCashRevalueDataArrayList")
	public final ArrayList<CommitCashRevalueData> CommitCashRevalueDataArrayList;
	
	@c_2("CommitMoneyCardRevalueDataArrayList")
	public final ArrayList<CommitMoneyCardRevalueData> CommitMoneyCardRevalueDataArrayList;
	
	@c_2("BluetoothScanData")
	public final BluetoothScanData BluetoothScanData;
	
	@c_2("LastUsedVTMData")
	public final LastUsedVTMData LastUsedVTMData;
	
	/**
	 * Declared last, so its entry is also the last one in getLabel, written without a trailing
	 * comma.
	 */
	@c_2("VendLogEntryDataArrayList")
	public final ArrayList<VendLogEntryData100> VendLogEntryDataArrayList;
	
	/**
	 * Each final field must be assigned here exactly once, so a new final member that is left out
	 * of this constructor will not compile.
	 */
	public UserSessionData111() {
		
		MachineArrayList = new ArrayList<Machine106>();
		EventInfoArrayList = new ArrayList<EventInfo>();
		AddValueAmountArrayList = new ArrayList<Double>();
		OfflineVendDataArrayList = new ArrayList<OfflineVendData>();
		EncryptionKeyArrayList = new ArrayList<String>();
		RateCounters = new RateCounters();
		StoreMessage = new StoreMessage();
		// Zero milliseconds, the epoch, is used instead of null, so the field is never null and
		// any later time compares after it.
		LastBalanceAdjustmentDate = new Date(0);
		OfflineMachineDataArrayList = new ArrayList<OfflineMachineData>(); 
	    MachineAvailabilityArrayList = new ArrayList<MachineAvailability>();
		// Same epoch default as LastBalanceAdjustmentDate.
		MachineAvailabilityRefreshDate = new Date(0);
		CommitCashRevalueDataArrayList = new ArrayList<CommitCashRevalueData>();
		CommitMoneyCardRevalueDataArrayList = new ArrayList<CommitMoneyCardRevalueData>();
		BluetoothScanData = new BluetoothScanData();
		LastUsedVTMData = new LastUsedVTMData();
		VendLogEntryDataArrayList = new ArrayList<VendLogEntryData100>();
		
	}
	
	@Override
	public String getLabel() {
		
		// Entries are joined with commas and the last one has none, so appending a field also
		// means adding a comma after VendLogEntryDataArrayList. Keys are typed by hand and match
		// each annotation value, so keep both in step when renaming. Null fields are passed as
		// they are.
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
