/*
 * Turns a UserSessionData102 object into a Gson JsonObject by copying twenty-two fields, one by
 * one, under fixed keys. When Gson uses this class as the serializer for that type, each field
 * value is handed back to the same context. Nested objects, lists and maps therefore go through
 * whatever adapters that Gson instance has. The finished object is returned for Gson to write out.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData102;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData102Serializer implements JsonSerializer<UserSessionData102>
{
    @Override
    public JsonElement serialize(UserSessionData102 src, Type typeOfSrc, JsonSerializationContext context)
    {
        // JsonObject keeps its members in insertion order, so the order of the add calls below is
        // the key order in the emitted JSON.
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
        
        // From here the JSON keys differ from the field names. MachineListWrapper becomes
        // MachineList and EventInfoListWrapper becomes EventInfoArrayList. The other wrapper
        // fields lose their Wrapper suffix. Anything reading this JSON must look for these keys,
        // not the field names.
        result.add("MachineList", context.serialize(src.MachineListWrapper));
        result.add("EventInfoArrayList", context.serialize(src.EventInfoListWrapper));
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountList", context.serialize(src.AddValueAmountListWrapper));
        result.add("OfflineVendDataList", context.serialize(src.OfflineVendDataListWrapper));
        result.add("EncryptionKeyList", context.serialize(src.EncryptionKeyListWrapper));
        
        result.add("RateCounters", context.serialize(src.RateCounters));

        return result;
    }
}
