/*
 * Holds one saved user session whose fields Gson reads either under their full names or under a
 * one-letter alternate, and which getLabel writes back using only the one-letter keys. Each list
 * sits inside a small Labeled wrapper that stores it under the single key "a" and writes itself as
 * an object holding one array. The top-level getLabel calls each wrapper's getLabel, and each
 * wrapper calls getLabel on its elements, building the string through JsonBuilder. Three helper
 * methods turn the stored 102 entries into the defs EventInfo, OfflineVendData and CardInformation
 * types, filling any field the entries lack with blanks, zeros or this session's own ids.
 */
package com.rentedex.laundrylink.usersession.data;

import app.laundry2.Labeled;

import app.util.JsonBuilder;

import com.rentedex.laundrylink.defs.CardInformation;
import com.rentedex.laundrylink.defs.EventInfo;
import com.rentedex.laundrylink.defs.OfflineVendData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Every scalar field is public and reassignable, while the wrapper and counter fields are final
 * and built along with the instance, so a newly constructed session starts with empty lists rather
 * than null ones.
 */
public final class UserSessionData102 implements Labeled
{
    /**
     * Gson writes each field under its value name and accepts either that name or the one-letter
     * alternate when reading, and getLabel writes the one-letter names, so its output reads back
     * through the alternates.
     */
    @SerializedName(alternate = "a", value = "Version")
    public String Version;

    @SerializedName(alternate = "b", value = "Hash")
    public String Hash;

    @SerializedName(alternate = "c", value = "EmailAddress")
    public String EmailAddress;

    @SerializedName(alternate = "d", value = "Password")
    public String Password;

    /**
     * This is a boxed Boolean, so it is null when never set or absent from the input, and it is
     * handed to formatBooleanEntry as it is.
     */
    @SerializedName(alternate = "e", value = "HadSuccessfulLogin")
    public Boolean HadSuccessfulLogin;

    @SerializedName(alternate = "f", value = "FirstName")
    public String FirstName;

    @SerializedName(alternate = "g", value = "LastName")
    public String LastName;

    @SerializedName(alternate = "h", value = "UserID")
    public String UserID;

    @SerializedName(alternate = "i", value = "DatabaseID")
    public String DatabaseID;

    @SerializedName(alternate = "j", value = "LocationID")
    public String LocationID;

    @SerializedName(alternate = "k", value = "LocationName")
    public String LocationName;

    @SerializedName(alternate = "l", value = "LocationAddress")
    public String LocationAddress;

    @SerializedName(alternate = "m", value = "CardID")
    public String CardID;

    /**
     * getLabel writes this field through formatLongDateEntry, which differs from the
     * formatDateEntry call used for dates in UserSessionData104 and UserSessionData105.
     */
    @SerializedName(alternate = "n", value = "LastRefreshDate")
    public Date LastRefreshDate;

    /**
     * The field's type is CardInformation102, while createBlankCardInformation returns the
     * imported CardInformation class; in type positions that name still means the class, not this
     * field.
     */
    @SerializedName(alternate = "o", value = "CardInformation")
    public CardInformation102 CardInformation;

    @SerializedName(alternate = "p", value = "MachineList")
    public final MachineListWrapper MachineListWrapper = new MachineListWrapper();

    @SerializedName(alternate = "q", value = "EventInfoArrayList")
    public final EventInfoListWrapper EventInfoListWrapper = new EventInfoListWrapper();

    /**
     * Unlike the wrapper fields, this map is not initialized, so it stays null until it is
     * assigned or read from input.
     */
    @SerializedName(alternate = "r", value = "SettingsTreeMap")
    public TreeMap<String, String> SettingsTreeMap;

    @SerializedName(alternate = "s", value = "AddValueAmountList")
    public final AddValueAmountListWrapper AddValueAmountListWrapper = new AddValueAmountListWrapper();

    @SerializedName(alternate = "t", value = "OfflineVendDataList")
    public final OfflineVendDataListWrapper OfflineVendDataListWrapper = new OfflineVendDataListWrapper();

    @SerializedName(alternate = "u", value = "EncryptionKeyList")
    public final EncryptionKeyListWrapper EncryptionKeyListWrapper = new EncryptionKeyListWrapper();

    @SerializedName(alternate = "v", value = "RateCounters")
    public final RateCounters102 RateCounters = new RateCounters102();

    /**
     * Builds one new defs EventInfo for each stored entry, keeping list order, and returns them in
     * a raw ArrayList; an empty wrapper list gives an empty result.
     */
    public ArrayList getEventInfoSummaries()
    {
        ArrayList eventInfoSummaryList = new ArrayList();
        for (EventInfo102 eventInfo102 : EventInfoListWrapper.EventInfoArrayList) {
            // Only the event date and type id are carried over; the rest is left blank
            EventInfo eventInfo = new EventInfo();
            eventInfo.ReaderID = "";
            eventInfo.ReaderSetupType = "";
            eventInfo.EventDate = eventInfo102.EventDate;
            eventInfo.EventType = "";
            eventInfo.EventTypeID = eventInfo102.EventTypeID;
            eventInfo.Amount = "";
            eventInfo.ResultingBalance = "";
            eventInfoSummaryList.add(eventInfo);
        }
        return eventInfoSummaryList;
    }

    /**
     * Returns the wrapper's own list rather than a copy, so adding or removing through the result
     * changes this session's machines.
     */
    public ArrayList getMachines()
    {
        return MachineListWrapper.MachineArrayList;
    }

    /**
     * Builds a new, independent CardInformation with account number "0", zero balance and all-zero
     * identifiers; the session's own card information is checked but its contents are never read.
     */
    public CardInformation createBlankCardInformation()
    {
        CardInformation blankCardInformation = new CardInformation();
        // Throws NullPointerException when this session has no CardInformation, before any value
        // is set on the new object.
        Objects.requireNonNull(CardInformation);
        blankCardInformation.AccountNumber = "0";
        blankCardInformation.Balance = 0.0;
        blankCardInformation.DatabaseID = "00000000-0000-0000-0000-000000000000";
        blankCardInformation.CardID = "00000000-0000-0000-0000-000000000000";
        return blankCardInformation;
    }

    /**
     * Makes one OfflineVendData per stored vend, in list order, and reads CardID and DatabaseID at
     * call time, so every entry shares them and they are null if the session never set them.
     */
    public ArrayList getOfflineVendDataList()
    {
        ArrayList offlineVendDataList = new ArrayList();
        for (OfflineVendData102 offlineVendData102 : OfflineVendDataListWrapper.OfflineVendDataArrayList) {
            // Only the vend date is carried over; card and database come from this session
            OfflineVendData offlineVendData = new OfflineVendData();
            offlineVendData.CardID = CardID;
            offlineVendData.DatabaseID = DatabaseID;
            offlineVendData.ReaderID = "00000000-0000-0000-0000-000000000000";
            // Every converted entry gets a zero amount and is marked as already applied to the
            // local balance, whatever the stored vend held.
            offlineVendData.Amount = 0.0;
            offlineVendData.VendDate = offlineVendData102.VendDate;
            offlineVendData.AppliedToLocalBalance = true;
            offlineVendDataList.add(offlineVendData);
        }
        return offlineVendDataList;
    }

    /**
     * Gson reads and writes the list under "a" only, with no alternate, and getLabel writes the
     * same key; the list is package-private, so outside callers reach it through getMachines.
     */
    public static class MachineListWrapper implements Labeled
    {
        @SerializedName("a")
        final ArrayList<Machine102> MachineArrayList = new ArrayList<>();

        /**
         * For two machines the loop appends label 0, then a comma because 1 < 2, then label 1 with
         * no comma because 2 < 2 fails, which closes as the quoted key a followed by [L0,L1]; an
         * empty list gives the key with [].
         */
        @Override
        public String getLabel()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append(JsonBuilder.quote("a")).append(":[");
            for (int i = 0; i < MachineArrayList.size(); i++) {
                sb.append((MachineArrayList.get(i)).getLabel());
                if (i + 1 < MachineArrayList.size()) {
                    sb.append(",");
                }
            }
            sb.append("]");

            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * getEventInfoSummaries reads this list, and its getLabel follows the same comma rule as the
     * machine wrapper.
     */
    public static class EventInfoListWrapper implements Labeled
    {
        @SerializedName("a")
        final ArrayList<EventInfo102> EventInfoArrayList = new ArrayList<>();

        @Override
        public String getLabel()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append(JsonBuilder.quote("a")).append(":[");
            for (int i = 0; i < EventInfoArrayList.size(); i++) {
                sb.append((EventInfoArrayList.get(i)).getLabel());
                if (i + 1 < EventInfoArrayList.size()) {
                    sb.append(",");
                }
            }
            sb.append("]");

            sb.append("}");

            return sb.toString();
        }
    }

    public static class AddValueAmountListWrapper implements Labeled
    {
        @SerializedName("a")
        public final ArrayList<Double> AddValueAmountArrayList = new ArrayList<>();

        @Override
        public String getLabel()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append(JsonBuilder.quote("a")).append(":[");
            for (int i = 0; i < AddValueAmountArrayList.size(); i++) {
                // Amounts are written with Double.toString, so 10 becomes 10.0 and 2.5 stays 2.5,
                // and a null element throws NullPointerException here.
                sb.append((AddValueAmountArrayList.get(i)).toString());
                if (i + 1 < AddValueAmountArrayList.size()) {
                    sb.append(",");
                }
            }
            sb.append("]");

            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * getOfflineVendDataList reads this list, using only each entry's VendDate.
     */
    public static class OfflineVendDataListWrapper implements Labeled
    {
        @SerializedName("a")
        final ArrayList<OfflineVendData102> OfflineVendDataArrayList = new ArrayList<>();

        @Override
        public String getLabel()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append(JsonBuilder.quote("a")).append(":[");
            for (int i = 0; i < OfflineVendDataArrayList.size(); i++) {
                sb.append((OfflineVendDataArrayList.get(i)).getLabel());
                if (i + 1 < OfflineVendDataArrayList.size()) {
                    sb.append(",");
                }
            }
            sb.append("]");

            sb.append("}");

            return sb.toString();
        }
    }

    public static class EncryptionKeyListWrapper implements Labeled
    {
        @SerializedName("a")
        public final ArrayList<String> EncryptionKeyArrayList = new ArrayList<>();

        @Override
        public String getLabel()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append(JsonBuilder.quote("a")).append(":[");
            for (int i = 0; i < EncryptionKeyArrayList.size(); i++) {
                // Keys are plain strings, not Labeled, so each one is passed through
                // JsonBuilder.quote instead of calling getLabel.
                sb.append(JsonBuilder.quote((EncryptionKeyArrayList.get(i))));
                if (i + 1 < EncryptionKeyArrayList.size()) {
                    sb.append(",");
                }
            }
            sb.append("]");

            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * Writes the fields in the fixed order a through v, separated by commas; the wrappers and
     * RateCounters go through formatObjectEntry, and each of them is Labeled in turn.
     */
    @Override
    public String getLabel()
    {
        return "{" + JsonBuilder.formatStringEntry("a", Version) +
                "," + JsonBuilder.formatStringEntry("b", Hash) +
                "," + JsonBuilder.formatStringEntry("c", EmailAddress) +
                "," + JsonBuilder.formatStringEntry("d", Password) +
                "," + JsonBuilder.formatBooleanEntry("e", HadSuccessfulLogin) +
                "," + JsonBuilder.formatStringEntry("f", FirstName) +
                "," + JsonBuilder.formatStringEntry("g", LastName) +
                "," + JsonBuilder.formatStringEntry("h", UserID) +
                "," + JsonBuilder.formatStringEntry("i", DatabaseID) +
                "," + JsonBuilder.formatStringEntry("j", LocationID) +
                "," + JsonBuilder.formatStringEntry("k", LocationName) +
                "," + JsonBuilder.formatStringEntry("l", LocationAddress) +
                "," + JsonBuilder.formatStringEntry("m", CardID) +
                "," + JsonBuilder.formatLongDateEntry("n", LastRefreshDate) +
                "," + JsonBuilder.formatObjectEntry("o", CardInformation) +
                "," + JsonBuilder.formatObjectEntry("p", MachineListWrapper) +
                "," + JsonBuilder.formatObjectEntry("q", EventInfoListWrapper) +
                "," + JsonBuilder.formatMapEntry("r", SettingsTreeMap) +
                "," + JsonBuilder.formatObjectEntry("s", AddValueAmountListWrapper) +
                "," + JsonBuilder.formatObjectEntry("t", OfflineVendDataListWrapper) +
                "," + JsonBuilder.formatObjectEntry("u", EncryptionKeyListWrapper) +
                "," + JsonBuilder.formatObjectEntry("v", RateCounters) +
                "}";
    }
}
