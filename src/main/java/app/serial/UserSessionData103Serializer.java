/*
 * Builds the JSON object for a UserSessionData103 by adding twenty-two fields under named keys and
 * returning it to Gson. Every value goes through context.serialize, which picks an adapter from
 * the value's runtime class. Nested objects and collections therefore follow the same Gson setup
 * that called this serializer.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData103;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData103Serializer implements JsonSerializer<UserSessionData103>
{
    @Override
    public JsonElement serialize(UserSessionData103 src, Type typeOfSrc, JsonSerializationContext context)
    {
        // A null field still becomes a member here, because context.serialize(null) yields
        // JsonNull. Whether that key reaches the output text depends on the Gson instance's
        // serializeNulls setting.
        JsonObject result = new JsonObject();

        // Version is read from the instance rather than fixed by this class, so the emitted value
        // is whatever the field holds.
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

        // From this block on, each key matches its field name exactly. The UserSessionData102
        // serializer differs here: its keys, such as MachineList and AddValueAmountList, name
        // wrapper fields.
        result.add("MachineArrayList", context.serialize(src.MachineArrayList));
        result.add("EventInfoArrayList", context.serialize(src.EventInfoArrayList));
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountArrayList", context.serialize(src.AddValueAmountArrayList));
        result.add("OfflineVendDataArrayList", context.serialize(src.OfflineVendDataArrayList));
        result.add("EncryptionKeyArrayList", context.serialize(src.EncryptionKeyArrayList));

        result.add("RateCounters", context.serialize(src.RateCounters));

        return result;
    }
}
