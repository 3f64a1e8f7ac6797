/*
 * Serializes a CommitCashRevalueData into a six-key JSON object: database, card, user and reader
 * IDs, the revalue amount and the revalue date. Each field is copied under its own name through
 * the Gson context.
 */
package app.serial;

import com.rentedex.laundrylink.defs.CommitCashRevalueData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class CommitCashRevalueDataSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((CommitCashRevalueData) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(CommitCashRevalueData src, Type typeOfSrc, JsonSerializationContext context) {
        // A null field is not skipped. The context turns it into JsonNull, so the key is still
        // added to the tree.
        JsonObject result = new JsonObject();
        result.add("DatabaseID", context.serialize(src.DatabaseID));
        result.add("PrimaryCardID", context.serialize(src.PrimaryCardID));
        result.add("UserID", context.serialize(src.UserID));
        result.add("ReaderID", context.serialize(src.ReaderID));
        result.add("RevalueAmount", context.serialize(src.RevalueAmount));
        result.add("RevalueDate", context.serialize(src.RevalueDate));
        return result;
    }


}
