/*
 * Serializes a Machine102 into eighteen keys. The state values come from the object: busy, ready
 * and online flags, minutes remaining, base price, state date, the two vend flags and the whole
 * Alt state block. ReaderID, SetupType, Label, SerialNumber and BluetoothMacAddress are written as
 * fixed empty strings. Unlike the Machine103 serializer, it writes no GroupNameArrayList key.
 */
package app.serial;

import com.rentedex.laundrylink.usersession.data.Machine102;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

public final class Machine102DefaultSerializer implements JsonSerializer {

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return toJsonObject((Machine102) src, typeOfSrc, context);
    }

    public JsonElement toJsonObject(Machine102 src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // Checked up front because the first four keys are constants. Without this, a null src
        // would only fail later, at the IsBusy read.
        Objects.requireNonNull(src);
        // The identifying fields of src are not read. These keys exist only with empty-string
        // values.
        result.add("ReaderID", context.serialize(""));
        result.add("SetupType", context.serialize(""));
        result.add("Label", context.serialize(""));
        result.add("SerialNumber", context.serialize(""));
        result.add("IsBusy", context.serialize(src.IsBusy));
        result.add("IsReadyToVend", context.serialize(src.IsReadyToVend));
        result.add("IsOnline", context.serialize(src.IsOnline));
        result.add("MinutesRemaining", context.serialize(src.MinutesRemaining));
        result.add("BasePrice", context.serialize(src.BasePrice));
        result.add("StateDate", context.serialize(src.StateDate));
        result.add("VendWebService", context.serialize(src.VendWebService));
        result.add("VendBluetooth", context.serialize(src.VendBluetooth));
        // This key also gets an empty string. The vend flags before it still come from src.
        result.add("BluetoothMacAddress", context.serialize(""));
        // The Alt keys mirror the main state keys: possible, busy, ready to vend, minutes
        // remaining and state date.
        result.add("IsAltStatePossible", context.serialize(src.IsAltStatePossible));
        result.add("IsAltBusy", context.serialize(src.IsAltBusy));
        result.add("IsAltReadyToVend", context.serialize(src.IsAltReadyToVend));
        result.add("AltMinutesRemaining", context.serialize(src.AltMinutesRemaining));
        result.add("AltStateDate", context.serialize(src.AltStateDate));
        return result;
    }


}
