/*
 * Turns a MachineSessionData100 into a JSON object whose short keys a, b and c hold its version,
 * hash and installation token.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.MachineSessionData100;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the three MachineSessionData100 fields under the keys its getLabel uses, in the same order.
 */
public final class MachineSessionData100Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The cast throws ClassCastException for any other type, so register this only for
        // MachineSessionData100.
        return toJsonObject((MachineSessionData100) src, typeOfSrc, context);
    }

    /**
     * Each value goes through context.serialize, so a null field becomes JSON null and any adapter
     * registered for its type applies.
     */
    public JsonElement toJsonObject(MachineSessionData100 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("a", context.serialize(src.Version));
        result.add("b", context.serialize(src.Hash));
        result.add("c", context.serialize(src.InstallationToken));
        return result;
    }


}
