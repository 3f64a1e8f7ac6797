package com.rentedex.laundrylink.defs;

import json.JsonKey;
import app.laundry2.Labeled;
import app.util.JsonBuilder;

import java.util.Date;

/**
 * One machine state record with reader and database identifiers, filled from JSON and rendered
 * back by getLabel. The constructor gives every field a value, so a fresh object serializes
 * without nulls. VendDateTimeUtc starts at the epoch and IsAltState at false.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class OfflineMachineData implements Labeled {
    @JsonKey("DatabaseID")
    public String DatabaseID;

    @JsonKey("ReaderID")
    public String ReaderID;

    @JsonKey("MachineState")
    public int MachineState;

    @JsonKey("MinutesRemaining")
    public int MinutesRemaining;

    @JsonKey("VendDateTimeUtc")
    public Date VendDateTimeUtc;

    @JsonKey("IsAltState")
    public boolean IsAltState;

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
