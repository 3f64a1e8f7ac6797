/*
 * Converts a LastUsedVTMData into a two-key JSON object holding LastUsedDate and LastUsedName,
 * each serialized through the Gson context under the field's name.
 */
package app.serial;

import com.rentedex.laundrylink.defs.LastUsedVTMData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class LastUsedVTMDataSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((LastUsedVTMData) src, typeOfSrc, context);
    }

    /**
     * There is no null check, so a null src throws NullPointerException when LastUsedDate is read.
     * A null field becomes JsonNull.
     */
    public JsonElement toJsonObject(LastUsedVTMData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("LastUsedDate", context.serialize(src.LastUsedDate));
        result.add("LastUsedName", context.serialize(src.LastUsedName));
        return result;
    }


}
