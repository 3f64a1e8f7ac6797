/*
 * Produces the JSON form of a UserSessionData106 by copying twenty-four fields into a JsonObject.
 * The keys and their order are the same as in the UserSessionData105 serializer. Every value is
 * converted through the context Gson supplies, so nested types reuse that Gson instance's
 * adapters.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData106;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData106Serializer implements JsonSerializer<UserSessionData106>
{
    @Override
    public JsonElement serialize(UserSessionData106 src, Type typeOfSrc, JsonSerializationContext context)
    {
        // The object is built fresh on each call and the class keeps no fields. No state carries
        // over between serializations.
        JsonObject result = new JsonObject();

        // The Version value comes from the instance itself; this serializer neither checks nor
        // sets it.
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
        result.add("EncryptionKeyArrayList",   context.serialize(src.EncryptionKeyArrayList));

        // RateCounters is passed to the context as-is. Its JSON shape depends entirely on its
        // runtime type and any adapter registered for it.
        result.add("RateCounters", context.serialize(src.RateCounters));

        result.add("StoreMessage", context.serialize(src.StoreMessage));

        result.add("OfflineMachineDataArrayList", context.serialize(src.OfflineMachineDataArrayList));

        return result;
    }
}
