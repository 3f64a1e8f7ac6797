/*
 * Holds five int timeout settings bound from JSON by Gson; each key equals its field name, and a
 * key absent from the JSON leaves its int at zero.
 */
package com.rentedex.laundrylink.bluetoothreader.data;

import com.google.gson.annotations.SerializedName;

public final class BluetoothCommandTimeoutsData
{
    @SerializedName(value = "CyclePriceTimeoutMs")
    public int CyclePriceTimeoutMs;

    @SerializedName(value = "ManagementCardTimeoutMs")
    public int ManagementCardTimeoutMs;

    @SerializedName(value = "SendHandshakeTimeoutMs")
    public int SendHandshakeTimeoutMs;

    @SerializedName(value = "StartMachineCycleTimeoutMs")
    public int StartMachineCycleTimeoutMs;

    @SerializedName(value = "StartMachineSessionTimeoutMs")
    public int StartMachineSessionTimeoutMs;
}
