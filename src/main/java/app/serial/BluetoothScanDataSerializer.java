/*
 * Turns a BluetoothScanData object into a two-key Gson JSON object holding its last scan date and
 * its list of scanned names, each value converted by the serialization context.
 */
package app.serial;

import com.rentedex.laundrylink.defs.BluetoothScanData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class BluetoothScanDataSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The raw JsonSerializer interface passes src as Object, so this cast throws
        // ClassCastException if the serializer is registered for any other type.
        return toJsonObject((BluetoothScanData) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(BluetoothScanData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        result.add("LastBluetoothScanDate", context.serialize(src.LastBluetoothScanDate));
        result.add("BluetoothScanNameArrayList", context.serialize(src.BluetoothScanNameArrayList));
        return result;
    }


}
