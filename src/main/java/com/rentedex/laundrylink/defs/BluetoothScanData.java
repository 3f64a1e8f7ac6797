/*
 * Records a scan time and a list of names, and renders both into a JSON-shaped label through the
 * shared JsonBuilder helpers.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class BluetoothScanData implements Labeled
{
    @SerializedName(value = "LastBluetoothScanDate")
    public Date LastBluetoothScanDate = new Date(0);

    @SerializedName(value = "BluetoothScanNameArrayList")
    public final ArrayList<String> BluetoothScanNameArrayList = new ArrayList<>();

    @Override
    public String getLabel() {
        // The date entry comes first, then a comma, then the array entry.
        return "{" +
                JsonBuilder.formatDateEntry("LastBluetoothScanDate", LastBluetoothScanDate) +
                "," +
                JsonBuilder.formatArrayEntry("BluetoothScanNameArrayList", BluetoothScanNameArrayList) +
                "}";
    }
}
