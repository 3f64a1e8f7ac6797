/*
 * Serializes a UserSessionData112 into one JSON object of twenty-six keys. These cover account and
 * login fields, location, card ID, refresh dates, card information, machine and event lists,
 * settings, add-value amounts, offline vend and machine data, encryption keys, store message,
 * machine availability and the vend log. Scalars and whole collections alike go to the Gson
 * context, so nested items are serialized by the context's adapter for each runtime type.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData112;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData112Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((UserSessionData112) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(UserSessionData112 src, Type typeOfSrc, JsonSerializationContext context) {
        // There is no null check, so a null src throws NullPointerException at the Version read. A
        // null field becomes JsonNull under its key.
        JsonObject result = new JsonObject();
        result.add("Version", context.serialize(src.Version));
        result.add("Hash", context.serialize(src.Hash));
        result.add("EmailAddress", context.serialize(src.EmailAddress));
        // Password is written as held in src, with no change made here.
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
        // Nested objects are serialized by the context's adapter for their type, not by code in
        // this class.
        result.add("CardInformation", context.serialize(src.CardInformation));
        result.add("MachineArrayList", context.serialize(src.MachineArrayList));
        result.add("EventInfoArrayList", context.serialize(src.EventInfoArrayList));
        // The map is passed whole, so its entries are serialized by the context's map handling.
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountArrayList", context.serialize(src.AddValueAmountArrayList));
        result.add("OfflineVendDataArrayList", context.serialize(src.OfflineVendDataArrayList));
        result.add("EncryptionKeyArrayList", context.serialize(src.EncryptionKeyArrayList));
        result.add("StoreMessage", context.serialize(src.StoreMessage));
        result.add("OfflineMachineDataArrayList", context.serialize(src.OfflineMachineDataArrayList));
        result.add("MachineAvailabilityArrayList", context.serialize(src.MachineAvailabilityArrayList));
        result.add("MachineAvailabilityRefreshDate", context.serialize(src.MachineAvailabilityRefreshDate));
        // This list is the last key, so it closes the object.
        result.add("VendLogEntryDataArrayList", context.serialize(src.VendLogEntryDataArrayList));
        return result;
    }


}
