/*
 * Converts a UserSessionData105 into a JsonObject holding twenty-four members. These are the
 * twenty-three keys of the UserSessionData104 serializer, in the same order, followed by
 * OfflineMachineDataArrayList. Each field value is passed to the Gson context for encoding, and
 * the assembled object is returned for Gson to write.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData105;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData105Serializer implements JsonSerializer<UserSessionData105>
{
    @Override
    public JsonElement serialize(UserSessionData105 src, Type typeOfSrc, JsonSerializationContext context)
    {
        // Members appear in the output in the order they are added, because JsonObject preserves
        // insertion order.
        JsonObject result = new JsonObject();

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
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountArrayList", context.serialize(src.AddValueAmountArrayList));
        result.add("OfflineVendDataArrayList", context.serialize(src.OfflineVendDataArrayList));
        // The padding after the comma is only whitespace; the key string is exactly
        // EncryptionKeyArrayList.
        result.add("EncryptionKeyArrayList",   context.serialize(src.EncryptionKeyArrayList));

        result.add("RateCounters", context.serialize(src.RateCounters));

        result.add("StoreMessage", context.serialize(src.StoreMessage));

        // Collections are encoded by the context from their runtime contents. An empty list
        // becomes an empty JSON array, and a null list becomes JsonNull.
        result.add("OfflineMachineDataArrayList", context.serialize(src.OfflineMachineDataArrayList));

        return result;
    }
}
