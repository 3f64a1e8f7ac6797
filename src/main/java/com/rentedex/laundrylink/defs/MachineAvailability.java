/*
 * Holds a Weekday, Hour, BusyPercentage and Closed record that Gson fills from the matching JSON
 * keys, and getLabel writes the same four keys back out as a JSON object through JsonBuilder.
 */
package com.rentedex.laundrylink.defs;

import com.google.gson.annotations.SerializedName;
import app.laundry2.Labeled;
import app.util.JsonBuilder;

public class MachineAvailability implements Labeled {
    @SerializedName("Weekday")
    public int Weekday;

    @SerializedName("Hour")
    public int Hour;

    @SerializedName("BusyPercentage")
    public double BusyPercentage;

    @SerializedName("Closed")
    public boolean Closed;

    /**
     * Gson calls this constructor first, so a key missing from the JSON leaves its field at zero
     * or false.
     */
    public MachineAvailability() {
        Weekday = 0;
        Hour = 0;
        BusyPercentage = 0.0;
        Closed = false;
    }

    // Serializes all fields as a JSON object.
    @Override
    public String getLabel() {
        StringBuilder stringBuilder = new StringBuilder();
        // Keys follow field order, with a comma after every entry but the last.
        stringBuilder.append("{")
                .append(JsonBuilder.formatIntegerEntry("Weekday", Weekday)).append(",")
                .append(JsonBuilder.formatIntegerEntry("Hour", Hour)).append(",")
                .append(JsonBuilder.formatDoubleEntry("BusyPercentage", BusyPercentage)).append(",")
                .append(JsonBuilder.formatBooleanEntry("Closed", Closed))
                .append("}");
        return stringBuilder.toString();
    }
}
