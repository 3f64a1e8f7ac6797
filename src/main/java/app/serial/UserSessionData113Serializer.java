/*
 * Serializes a UserSessionData113 with all twenty-six keys of the UserSessionData112 serializer,
 * plus RateCounters, LastBalanceAdjustmentDate, SkipHandshakeKeyVerificationSerialNumberArrayList
 * and LastResetSkipHandshakeKeyVerification, for thirty keys. The first two new keys are placed
 * between existing ones rather than appended. Each value is taken from the object and converted by
 * the Gson context for its runtime type.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.UserSessionData113;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class UserSessionData113Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((UserSessionData113) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(UserSessionData113 src, Type typeOfSrc, JsonSerializationContext context) {
        // There is no null check, so a null src throws NullPointerException at the first field
        // read. Null fields become JsonNull entries.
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
        // The card information, machine list and event list are handed to the context whole, so
        // their contents use the context's adapters.
        result.add("CardInformation", context.serialize(src.CardInformation));
        result.add("MachineArrayList", context.serialize(src.MachineArrayList));
        result.add("EventInfoArrayList", context.serialize(src.EventInfoArrayList));
        result.add("SettingsTreeMap", context.serialize(src.SettingsTreeMap));
        result.add("AddValueAmountArrayList", context.serialize(src.AddValueAmountArrayList));
        result.add("OfflineVendDataArrayList", context.serialize(src.OfflineVendDataArrayList));
        result.add("EncryptionKeyArrayList", context.serialize(src.EncryptionKeyArrayList));
        // This key is new compared with the 112 session. It sits right after
        // EncryptionKeyArrayList, so the 112 keys keep their relative order.
        result.add("RateCounters", context.serialize(src.RateCounters));
        result.add("StoreMessage", context.serialize(src.StoreMessage));
        // This new key is placed between StoreMessage and OfflineMachineDataArrayList rather than
        // at the end.
        result.add("LastBalanceAdjustmentDate", context.serialize(src.LastBalanceAdjustmentDate));
        result.add("OfflineMachineDataArrayList", context.serialize(src.OfflineMachineDataArrayList));
        result.add("MachineAvailabilityArrayList", context.serialize(src.MachineAvailabilityArrayList));
        result.add("MachineAvailabilityRefreshDate", context.serialize(src.MachineAvailabilityRefreshDate));
        result.add("VendLogEntryDataArrayList", context.serialize(src.VendLogEntryDataArrayList));
        // The two skip-handshake keys are appended last and exist only in this session version.
        result.add("SkipHandshakeKeyVerificationSerialNumberArrayList", context.serialize(src.SkipHandshakeKeyVerificationSerialNumberArrayList));
        result.add("LastResetSkipHandshakeKeyVerification", context.serialize(src.LastResetSkipHandshakeKeyVerification));
        return result;
    }


}
