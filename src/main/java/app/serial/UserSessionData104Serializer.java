/*
 * Serializes a UserSessionData104 into a JsonObject of twenty-three members. The layout is the one
 * the UserSessionData103 serializer uses, plus a StoreMessage entry at the end. Fields are read
 * straight off src and converted through the Gson context. Each value is encoded by whatever
 * adapter that Gson instance holds for its runtime class.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData104;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Implements Gson's JsonSerializer for UserSessionData104. src is dereferenced for every field, so
 * a direct call with a null src throws NullPointerException.
 */
public final class UserSessionData104Serializer implements JsonSerializer<UserSessionData104>
{
    @Override
    public JsonElement serialize(UserSessionData104 src, Type typeOfSrc, JsonSerializationContext context)
    {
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
        result.add("EncryptionKeyArrayList", context.serialize(src.EncryptionKeyArrayList));

        result.add("RateCounters", context.serialize(src.RateCounters));

        // StoreMessage is added last, so it is the final key in the output. Adding a key twice to
        // a JsonObject replaces the earlier member, so a new key must not reuse an existing name.
        result.add("StoreMessage", context.serialize(src.StoreMessage));

        return result;
    }
}
