/*
 * Converts a Group into a three-key JSON object of GroupID, Label and Address, each value
 * serialized through the Gson context under the field's own name.
 */
package app.serial;

import com.rentedex.laundrylink.defs.Group;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class GroupSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((Group) src, typeOfSrc, context);
    }

    /**
     * Key order in the output follows the add calls. A null src throws NullPointerException on the
     * first field read.
     */
    public JsonElement toJsonObject(Group src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("GroupID", context.serialize(src.GroupID));
        result.add("Label", context.serialize(src.Label));
        result.add("Address", context.serialize(src.Address));
        return result;
    }


}
