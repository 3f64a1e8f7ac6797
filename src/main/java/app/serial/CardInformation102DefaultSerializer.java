/*
 * Builds the JSON for a CardInformation102 without reading any of its fields. After a null check
 * it writes AccountNumber, Balance, DatabaseID and CardID with fixed constant values, so every
 * instance yields the same four-key object.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.CardInformation102;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public final class CardInformation102DefaultSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((CardInformation102) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(CardInformation102 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // This check is the only use of src: a null src throws NullPointerException here, before
        // any key is added.
        Objects.requireNonNull(src);
        result.add("AccountNumber", context.serialize("0"));
        result.add("Balance", context.serialize(0.0D));
        result.add("DatabaseID", context.serialize("00000000-0000-0000-0000-000000000000"));
        result.add("CardID", context.serialize("00000000-0000-0000-0000-000000000000"));
        return result;
    }


}
