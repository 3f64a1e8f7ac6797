/*
 * Serializes a VendLogEntryData100 into a seven-key JSON object: the machine, vend date, amount,
 * error code, success and Bluetooth flags, and an extra-data map. Each value is passed through the
 * Gson context under the field's own name.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.VendLogEntryData100;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class VendLogEntryData100Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((VendLogEntryData100) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(VendLogEntryData100 src, Type typeOfSrc, JsonSerializationContext context) {
        // There is no null check, so a null src throws NullPointerException at the Machine read. A
        // null field becomes JsonNull.
        JsonObject result = new JsonObject();
        // The nested machine object is serialized by the context's adapter for its runtime type,
        // not by this class.
        result.add("Machine", context.serialize(src.Machine));
        result.add("VendDate", context.serialize(src.VendDate));
        result.add("VendAmount", context.serialize(src.VendAmount));
        result.add("ErrorCode", context.serialize(src.ErrorCode));
        result.add("VendSuccessful", context.serialize(src.VendSuccessful));
        result.add("UsedBluetooth", context.serialize(src.UsedBluetooth));
        // The map is passed whole, and the context serializes its entries.
        result.add("ExtraDataTreeMap", context.serialize(src.ExtraDataTreeMap));
        return result;
    }


}
