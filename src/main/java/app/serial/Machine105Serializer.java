/*
 * Serializes a Machine105 with the twenty-one keys of the Machine104 serializer, in the same
 * order, and appends ManagementCardRequestIndex as a twenty-second key. Every value is read from
 * the object and converted through the Gson context under the field's own name.
 */
package app.serial;

import com.rentedex.laundrylink.defs.Machine105;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class Machine105Serializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((Machine105) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(Machine105 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // With no null check, a null src throws NullPointerException at this first field read. A
        // null field becomes JsonNull under its key.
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
        // The context serializes the list as a whole, each element by its own type. A null list
        // gives JsonNull.
        result.add("GroupNameArrayList", context.serialize(src.GroupNameArrayList));
        result.add("VendWebService", context.serialize(src.VendWebService));
        result.add("VendBluetooth", context.serialize(src.VendBluetooth));
        result.add("BluetoothMacAddress", context.serialize(src.BluetoothMacAddress));
        result.add("IsAltStatePossible", context.serialize(src.IsAltStatePossible));
        result.add("IsAltBusy", context.serialize(src.IsAltBusy));
        result.add("IsAltReadyToVend", context.serialize(src.IsAltReadyToVend));
        result.add("AltMinutesRemaining", context.serialize(src.AltMinutesRemaining));
        result.add("AltStateDate", context.serialize(src.AltStateDate));
        result.add("VTMType", context.serialize(src.VTMType));
        result.add("VTMDeviceType", context.serialize(src.VTMDeviceType));
        // This is the only key beyond the Machine104 set, and it is added last.
        result.add("ManagementCardRequestIndex", context.serialize(src.ManagementCardRequestIndex));
        return result;
    }


}
