/*
 * Serializes an EventInfo by copying all nine listed fields under their own names. Unlike the
 * EventInfo102 and EventInfo103 serializers, it takes every value from the object and also writes
 * ReaderLabel and LiteralData.
 */
package app.serial;

import com.rentedex.laundrylink.defs.EventInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class EventInfoSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((EventInfo) src, typeOfSrc, context);
    }

    /**
     * There is no null check: a null src throws NullPointerException at the first field read. A
     * null field becomes a JsonNull entry under its key.
     */
    public JsonElement toJsonObject(EventInfo src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("ReaderID", context.serialize(src.ReaderID));
        result.add("ReaderLabel", context.serialize(src.ReaderLabel));
        result.add("ReaderSetupType", context.serialize(src.ReaderSetupType));
        result.add("EventDate", context.serialize(src.EventDate));
        result.add("EventType", context.serialize(src.EventType));
        result.add("EventTypeID", context.serialize(src.EventTypeID));
        result.add("Amount", context.serialize(src.Amount));
        result.add("ResultingBalance", context.serialize(src.ResultingBalance));
        result.add("LiteralData", context.serialize(src.LiteralData));
        return result;
    }


}
