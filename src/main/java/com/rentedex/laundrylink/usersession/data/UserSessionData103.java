/*
 * Holds one saved user session as plain Gson fields, each under a single name with no alternates,
 * and keeps its lists as direct ArrayList fields rather than wrapped ones. getLabel writes every
 * field under the same name Gson uses, so its output matches the Gson layout key for key.
 * getEventInfoSummaries turns the stored EventInfo103 entries into defs EventInfo objects.
 * Machines are still held as Machine102, while RateCounters now uses the defs type.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.RateCounters;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

public final class UserSessionData103 implements Labeled
{
    /**
     * With no alternate names, one-letter keys like those written by UserSessionData102 are not
     * matched by these fields when Gson reads.
     */
    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("EmailAddress")
    public String EmailAddress;

    @SerializedName("Password")
    public String Password;

    /**
     * A boxed Boolean, so it is null when never set or absent from the input.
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

    /**
     * Not initialized, so it stays null until it is assigned or read; formatObjectEntry receives
     * it as it is.
     */
    @SerializedName("CardInformation")
    public CardInformation CardInformation;

    /**
     * The lists are final and start empty on a newly constructed object, and they are written
     * through formatArrayEntry instead of wrapper objects.
     */
    @SerializedName("MachineArrayList")
    public final ArrayList<Machine102> MachineArrayList = new ArrayList<>();

    @SerializedName("EventInfoArrayList")
    public final ArrayList<EventInfo103> EventInfoArrayList = new ArrayList<>();

    /**
     * Null until it is assigned or read, unlike the final list fields.
     */
    @SerializedName("SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    @SerializedName("AddValueAmountArrayList")
    public final ArrayList<Double> AddValueAmountArrayList = new ArrayList<>();

    @SerializedName("OfflineVendDataArrayList")
    public final ArrayList<OfflineVendData103> OfflineVendDataArrayList = new ArrayList<>();

    @SerializedName("EncryptionKeyArrayList")
    public final ArrayList<String> EncryptionKeyArrayList = new ArrayList<>();

    /**
     * Now the defs RateCounters type rather than RateCounters102, and created along with the
     * instance.
     */
    @SerializedName("RateCounters")
    public final RateCounters RateCounters = new RateCounters();

    /**
     * Makes one defs EventInfo for each stored entry, in list order, and returns them in a raw
     * ArrayList; an empty list gives an empty result.
     */
    public ArrayList getEventInfoSummaries()
    {
        ArrayList eventInfoSummaryList = new ArrayList();
        for (EventInfo103 eventInfo : EventInfoArrayList) {
            // Only the event date is carried over; the rest is left blank
            EventInfo eventInfoSummary = new EventInfo();
            eventInfoSummary.ReaderID = "";
            eventInfoSummary.ReaderSetupType = "";
            eventInfoSummary.EventDate = eventInfo.EventDate;
            eventInfoSummary.EventType = "";
            // The type id is not read from the stored entry, so every summary carries 0.
            eventInfoSummary.EventTypeID = 0;
            eventInfoSummary.Amount = "";
            eventInfoSummary.ResultingBalance = "";
            eventInfoSummaryList.add(eventInfoSummary);
        }
        return eventInfoSummaryList;
    }

    /**
     * LastRefreshDate still goes through formatLongDateEntry, and every key matches the field's
     * SerializedName, so Gson can read the result back under the same names.
     */
    @Override
    public String getLabel()
    {
        return "{" + JsonBuilder.formatStringEntry("Version", Version) +
                "," + JsonBuilder.formatStringEntry("Hash", Hash) +
                "," + JsonBuilder.formatStringEntry("EmailAddress", EmailAddress) +
                "," + JsonBuilder.formatStringEntry("Password", Password) +
                "," + JsonBuilder.formatBooleanEntry("HadSuccessfulLogin", HadSuccessfulLogin) +
                "," + JsonBuilder.formatStringEntry("FirstName", FirstName) +
                "," + JsonBuilder.formatStringEntry("LastName", LastName) +
                "," + JsonBuilder.formatStringEntry("UserID", UserID) +
                "," + JsonBuilder.formatStringEntry("DatabaseID", DatabaseID) +
                "," + JsonBuilder.formatStringEntry("LocationID", LocationID) +
                "," + JsonBuilder.formatStringEntry("LocationName", LocationName) +
                "," + JsonBuilder.formatStringEntry("LocationAddress", LocationAddress) +
                "," + JsonBuilder.formatStringEntry("CardID", CardID) +
                "," + JsonBuilder.formatLongDateEntry("LastRefreshDate", LastRefreshDate) +
                "," + JsonBuilder.formatObjectEntry("CardInformation", CardInformation) +
                "," + JsonBuilder.formatArrayEntry("MachineArrayList", MachineArrayList) +
                "," + JsonBuilder.formatArrayEntry("EventInfoArrayList", EventInfoArrayList) +
                "," + JsonBuilder.formatMapEntry("SettingsTreeMap", SettingsTreeMap) +
                "," + JsonBuilder.formatArrayEntry("AddValueAmountArrayList", AddValueAmountArrayList) +
                "," + JsonBuilder.formatArrayEntry("OfflineVendDataArrayList", OfflineVendDataArrayList) +
                "," + JsonBuilder.formatArrayEntry("EncryptionKeyArrayList", EncryptionKeyArrayList) +
                "," + JsonBuilder.formatObjectEntry("RateCounters", RateCounters) +
                "}";
    }
}
