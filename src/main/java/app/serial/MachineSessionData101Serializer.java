/*
 * Turns a MachineSessionData101 into a JSON object keyed by the field names Version, Hash and
 * InstallationToken, not by the short keys the 100 serializer uses.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.MachineSessionData101;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the three MachineSessionData101 fields under the keys its getLabel uses, in the same order.
 */
public final class MachineSessionData101Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast throws ClassCastException for any other type, so register this only for
        // MachineSessionData101.
        return toJsonObject((MachineSessionData101) src, typeOfSrc, context);
    }

    /**
     * Each value goes through context.serialize, so a null field becomes JSON null and any adapter
     * registered for its type applies.
     */
    public JsonElement toJsonObject(MachineSessionData101 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("Version", context.serialize(src.Version));
        result.add("Hash", context.serialize(src.Hash));
        result.add("InstallationToken", context.serialize(src.InstallationToken));
        return result;
    }


}
