/*
 * Holds one record with a database ID, reader ID, machine state, minutes remaining, vend time and
 * an alternate-state flag, filled by Gson from the matching @SerializedName keys. getLabel writes
 * the same six keys back as a JSON object through JsonBuilder, in field order.
 */
package com.rentedex.laundrylink.defs;

import com.google.gson.annotations.SerializedName;
import app.laundry2.Labeled;
import app.util.JsonBuilder;

import java.util.Date;

@SuppressWarnings({"unused", "WeakerAccess"})
public class OfflineMachineData implements Labeled {
    @SerializedName("DatabaseID")
    public String DatabaseID;

    @SerializedName("ReaderID")
    public String ReaderID;

    @SerializedName("MachineState")
    public int MachineState;

    @SerializedName("MinutesRemaining")
    public int MinutesRemaining;

    @SerializedName("VendDateTimeUtc")
    public Date VendDateTimeUtc;

    @SerializedName("IsAltState")
    public boolean IsAltState;

    // Gson runs this constructor before filling fields, so keys missing from the JSON keep these
    // values: the two ID strings shown, MachineState 1, zero minutes, the epoch as
    // VendDateTimeUtc, and false for IsAltState.
    public OfflineMachineData() {
        DatabaseID = "00000000-0000-0000-0000-000000000000";
        ReaderID = "00000000-0000-0000-0000-000000000000";
        MachineState = 1;
        MinutesRemaining = 0;
        VendDateTimeUtc = new Date(0);
        IsAltState = false;
    }

    // Serializes all fields as a JSON object.
    @Override
    public String getLabel() {
        StringBuilder stringBuilder = new StringBuilder();
        // Every entry but the last is followed by a comma, so adding a field means adding its
        // entry before the closing brace with a comma ahead of it.
        stringBuilder.append("{")
                .append(JsonBuilder.formatStringEntry("DatabaseID", DatabaseID)).append(",")
                .append(JsonBuilder.formatStringEntry("ReaderID", ReaderID)).append(",")
                .append(JsonBuilder.formatIntegerEntry("MachineState", MachineState)).append(",")
                .append(JsonBuilder.formatIntegerEntry("MinutesRemaining", MinutesRemaining)).append(",")
                .append(JsonBuilder.formatDateEntry("VendDateTimeUtc", VendDateTimeUtc)).append(",")
                .append(JsonBuilder.formatBooleanEntry("IsAltState", IsAltState))
                .append("}");
        return stringBuilder.toString();
    }
}
