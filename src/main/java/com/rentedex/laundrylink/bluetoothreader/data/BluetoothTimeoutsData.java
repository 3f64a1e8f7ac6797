/*
 * Holds sixteen int timeout settings for the Bluetooth layer, bound from JSON by Gson. No field
 * has an initializer, so any key missing from the JSON yields zero. The class has no logic of its
 * own; it is only filled by deserialization and then read.
 */
package com.rentedex.laundrylink.bluetoothreader.data;

import com.google.gson.annotations.SerializedName;

public final class BluetoothTimeoutsData
{
    /**
     * Every SerializedName value repeats its field name, so renaming a field alone keeps the JSON
     * key, while editing the annotation changes which key is read.
     */
    @SerializedName(value = "AddServiceTimeoutMs")
    public int AddServiceTimeoutMs;

    @SerializedName(value = "BluetoothTurningOnTimeoutMs")
    public int BluetoothTurningOnTimeoutMs;

    @SerializedName(value = "BlufiDeviceVersionTimeoutMs")
    public int BlufiDeviceVersionTimeoutMs;

    @SerializedName(value = "BlufiNegotiateSecurityTimeoutMs")
    public int BlufiNegotiateSecurityTimeoutMs;

    @SerializedName(value = "ClearBufferTimeoutMs")
    public int ClearBufferTimeoutMs;

    @SerializedName(value = "CloseGattTimeoutMs")
    public int CloseGattTimeoutMs;

    @SerializedName(value = "DeviceConnectionTimeoutMs")
    public int DeviceConnectionTimeoutMs;

    @SerializedName(value = "DiscoverCharacteristicsTimeoutMs")
    public int DiscoverCharacteristicsTimeoutMs;

    @SerializedName(value = "MultipleResponseDataTimeoutMs")
    public int MultipleResponseDataTimeoutMs;

    @SerializedName(value = "ReadRssiTimeoutMs")
    public int ReadRssiTimeoutMs;

    @SerializedName(value = "RemoveBondTimeoutMs")
    public int RemoveBondTimeoutMs;

    @SerializedName(value = "ScanDurationTimeoutMs")
    public int ScanDurationTimeoutMs;

    @SerializedName(value = "WaitForHandshakeTimeoutMs")
    public int WaitForHandshakeTimeoutMs;

    /**
     * This key lacks the Timeout word most of the others carry, so config JSON must spell it
     * exactly as written here.
     */
    @SerializedName(value = "WaitForPeripheralToSubscribeMs")
    public int WaitForPeripheralToSubscribeMs;

    @SerializedName(value = "WaitForWriteDescriptorTimeoutMs")
    public int WaitForWriteDescriptorTimeoutMs;

    @SerializedName(value = "WriteDataTimeoutMs")
    public int WriteDataTimeoutMs;
}
