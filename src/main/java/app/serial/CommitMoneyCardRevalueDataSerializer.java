/*
 * Builds the JSON for a CommitMoneyCardRevalueData in which only RevalueDate is read from the
 * object. The four IDs, the amount and MoneyCardAccountNumber are written as fixed constants. The
 * key set is that of the cash revalue serializer plus MoneyCardAccountNumber.
 */
package app.serial;

import com.rentedex.laundrylink.defs.CommitMoneyCardRevalueData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public final class CommitMoneyCardRevalueDataSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((CommitMoneyCardRevalueData) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(CommitMoneyCardRevalueData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // src is read only at the end, for its date, so this check makes a null src fail before
        // any constant keys are built.
        Objects.requireNonNull(src);
        result.add("DatabaseID", context.serialize("00000000-0000-0000-0000-000000000000"));
        result.add("PrimaryCardID", context.serialize("00000000-0000-0000-0000-000000000000"));
        result.add("UserID", context.serialize("00000000-0000-0000-0000-000000000000"));
        result.add("ReaderID", context.serialize("00000000-0000-0000-0000-000000000000"));
        result.add("RevalueAmount", context.serialize(0.0D));
        // The constant here is a string, so this key is always present as a JSON string value.
        result.add("MoneyCardAccountNumber", context.serialize(""));
        result.add("RevalueDate", context.serialize(src.RevalueDate));
        return result;
    }


}
