/*
 * Serializes an EventInfo102, taking only EventDate and EventTypeID from the object. ReaderID,
 * ReaderSetupType, EventType, Amount and ResultingBalance are written as fixed empty strings, so
 * the full seven-key event shape is kept while most values are blank.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.EventInfo102;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public final class EventInfo102Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((EventInfo102) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(EventInfo102 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // Only two fields are read and the first comes later, so this check makes a null src fail
        // before any key is added.
        Objects.requireNonNull(src);
        result.add("ReaderID", context.serialize(""));
        result.add("ReaderSetupType", context.serialize(""));
        result.add("EventDate", context.serialize(src.EventDate));
        result.add("EventType", context.serialize(""));
        result.add("EventTypeID", context.serialize(src.EventTypeID));
        result.add("Amount", context.serialize(""));
        result.add("ResultingBalance", context.serialize(""));
        return result;
    }


}
