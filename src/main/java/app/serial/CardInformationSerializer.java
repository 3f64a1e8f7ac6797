/*
 * Serializes a CardInformation by copying nine of its fields into a JSON object, each under a key
 * equal to the field name. Each value goes back through the Gson context, so the context's adapter
 * for that value's runtime type decides its JSON form.
 */
package app.serial;

import com.rentedex.laundrylink.defs.CardInformation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class CardInformationSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((CardInformation) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(CardInformation src, Type typeOfSrc, JsonSerializationContext context) {
        // Keys appear in the order of the add calls, because JsonObject keeps insertion order.
        JsonObject result = new JsonObject();
        // There is no null check, so a null src throws NullPointerException at this first field
        // read.
        result.add("Label", context.serialize(src.Label));
        result.add("AccountNumber", context.serialize(src.AccountNumber));
        result.add("Balance", context.serialize(src.Balance));
        result.add("Bonus", context.serialize(src.Bonus));
        result.add("Points", context.serialize(src.Points));
        result.add("CardType", context.serialize(src.CardType));
        result.add("CustomerID", context.serialize(src.CustomerID));
        result.add("DatabaseID", context.serialize(src.DatabaseID));
        result.add("CardID", context.serialize(src.CardID));
        return result;
    }


}
