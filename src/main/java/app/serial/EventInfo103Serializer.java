/*
 * Serializes an EventInfo103 with the same seven keys as the EventInfo102 serializer. Here
 * EventTypeID is also a constant, so EventDate is the only value taken from the object.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.EventInfo103;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public final class EventInfo103Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((EventInfo103) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(EventInfo103 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        Objects.requireNonNull(src);
        result.add("ReaderID", context.serialize(""));
        result.add("ReaderSetupType", context.serialize(""));
        result.add("EventDate", context.serialize(src.EventDate));
        result.add("EventType", context.serialize(""));
        // The constant 0 becomes a JSON number, unlike the empty-string constants on the keys
        // around it.
        result.add("EventTypeID", context.serialize(0));
        result.add("Amount", context.serialize(""));
        result.add("ResultingBalance", context.serialize(""));
        return result;
    }


}
