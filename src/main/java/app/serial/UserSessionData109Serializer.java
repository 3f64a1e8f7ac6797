/*
 * Builds the JSON object for a UserSessionData109 with the same twenty-nine keys, in the same
 * order, as the UserSessionData108 serializer. Each field is read off src, converted by the Gson
 * context according to its runtime class, and added under its name. The finished object is
 * returned for Gson to write out.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData109;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Implements Gson's JsonSerializer for UserSessionData109 and keeps no fields, so each result
 * depends only on src and the context.
 */
public final class UserSessionData109Serializer implements JsonSerializer<UserSessionData109>
{
    @Override
    public JsonElement serialize(UserSessionData109 src, Type typeOfSrc, JsonSerializationContext context)
    {
        // JsonObject keeps insertion order, so the add sequence below fixes the key order in the
        // output.
        JsonObject result = new JsonObject();

        // The Version value is copied from src, not set by this class.
        result.add("Version", context.serialize(src.Version));
        result.add("Hash", context.serialize(src.Hash));
        result.add("EmailAddress", context.serialize(src.EmailAddress));
        result.add("Password", context.serialize(src.Password));
        result.add("HadSuccessfulLogin", context.serialize(src.HadSuccessfulLogin));
        result.add("FirstName", context.serialize(src.FirstName));
        result.add("LastName", context.serialize(src.LastName));
        result.add("UserID", context.serialize(src.UserID));
        result.add("DatabaseID", context.serialize(src.DatabaseID));
        result.add("LocationID", context.serialize(src.LocationID));
        result.add("LocationName", context.serialize(src.LocationName));
        result.add("LocationAddress", context.serialize(src.LocationAddress));
        result.add("CardID", context.serialize(src.CardID));
        result.add("LastRefreshDate", context.serialize(src.LastRefreshDate));
        result.add("CardInformation", context.serialize(src.CardInformation));

        result.add("MachineArrayList", context.serialize(src.MachineArrayList));
        result.add("EventInfoArrayList", context.serialize(src.EventInfoArrayList));
        // The TreeMap is encoded by the context. Gson by default writes each map key as a JSON
        // string, and a TreeMap iterates in key order, so the entries come out sorted.
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountArrayList", context.serialize(src.AddValueAmountArrayList));
        result.add("OfflineVendDataArrayList", context.serialize(src.OfflineVendDataArrayList));
        result.add("EncryptionKeyArrayList",   context.serialize(src.EncryptionKeyArrayList));

        result.add("RateCounters", context.serialize(src.RateCounters));

        result.add("StoreMessage", context.serialize(src.StoreMessage));

        result.add("OfflineMachineDataArrayList", context.serialize(src.OfflineMachineDataArrayList));
        result.add("MachineAvailabilityArrayList", context.serialize(src.MachineAvailabilityArrayList));
        result.add("MachineAvailabilityRefreshDate", context.serialize(src.MachineAvailabilityRefreshDate));

        result.add("CommitCashRevalueDataArrayList", context.serialize(src.CommitCashRevalueDataArrayList));

        result.add("BluetoothScanData", context.serialize(src.BluetoothScanData));

        // Adding a key that is already present would replace the earlier member, so every key in
        // this object must stay distinct.
        result.add("LastUsedVTMData", context.serialize(src.LastUsedVTMData));

        return result;
    }
}
