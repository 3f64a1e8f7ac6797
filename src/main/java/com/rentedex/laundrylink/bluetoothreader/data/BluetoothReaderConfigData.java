/*
 * Groups the command timeouts and the general timeouts under one object; Gson fills both from
 * same-named JSON keys, and a missing group stays null.
 */
package com.rentedex.laundrylink.bluetoothreader.data;

import com.google.gson.annotations.SerializedName;

public final class BluetoothReaderConfigData
{
    @SerializedName(value = "BluetoothCommandTimeouts")
    public BluetoothCommandTimeoutsData BluetoothCommandTimeouts;

    @SerializedName(value = "BluetoothTimeouts")
    public BluetoothTimeoutsData BluetoothTimeouts;
}
