/*
 * Serializes a Machine104 with the same nineteen keys as the Machine103 serializer, in the same
 * order, then appends VTMType and VTMDeviceType, giving twenty-one keys. Every value is read from
 * the object and passed through the Gson context under the field's own name.
 */
package app.serial;

import com.rentedex.laundrylink.defs.Machine104;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class Machine104Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((Machine104) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(Machine104 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // There is no null check, so a null src throws NullPointerException on this first read.
        // Null fields become JsonNull entries.
        result.add("ReaderID", context.serialize(src.ReaderID));
        result.add("SetupType", context.serialize(src.SetupType));
        result.add("Label", context.serialize(src.Label));
        result.add("SerialNumber", context.serialize(src.SerialNumber));
        result.add("IsBusy", context.serialize(src.IsBusy));
        result.add("IsReadyToVend", context.serialize(src.IsReadyToVend));
        result.add("IsOnline", context.serialize(src.IsOnline));
        result.add("MinutesRemaining", context.serialize(src.MinutesRemaining));
        result.add("BasePrice", context.serialize(src.BasePrice));
        result.add("StateDate", context.serialize(src.StateDate));
        // The list is passed whole to the context, which serializes each element by that element's
        // type.
        result.add("GroupNameArrayList", context.serialize(src.GroupNameArrayList));
        result.add("VendWebService", context.serialize(src.VendWebService));
        result.add("VendBluetooth", context.serialize(src.VendBluetooth));
        result.add("BluetoothMacAddress", context.serialize(src.BluetoothMacAddress));
        result.add("IsAltStatePossible", context.serialize(src.IsAltStatePossible));
        result.add("IsAltBusy", context.serialize(src.IsAltBusy));
        result.add("IsAltReadyToVend", context.serialize(src.IsAltReadyToVend));
        result.add("AltMinutesRemaining", context.serialize(src.AltMinutesRemaining));
        result.add("AltStateDate", context.serialize(src.AltStateDate));
        // These two keys come after the Alt block, so they are the last two entries of the object.
        result.add("VTMType", context.serialize(src.VTMType));
        result.add("VTMDeviceType", context.serialize(src.VTMDeviceType));
        return result;
    }


}
