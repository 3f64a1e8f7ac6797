package com.rentedex.laundrylink.bluetoothreader.data;

import j5.c_2;

/**
 * Timeouts for individual Bluetooth steps, each in milliseconds per its name. Fields that are
 * never assigned stay 0, and an int caps any value at 2147483647 ms, about 24.8 days.
 */
public final class BluetoothTimeoutsData
{
    @c_2(value = "AddServiceTimeoutMs")
    public int AddServiceTimeoutMs;

    @c_2(value = "BluetoothTurningOnTimeoutMs")
    public int BluetoothTurningOnTimeoutMs;

    @c_2(value = "BlufiDeviceVersionTimeoutMs")
    public int BlufiDeviceVersionTimeoutMs;

    @c_2(value = "BlufiNegotiateSecurityTimeoutMs")
    public int BlufiNegotiateSecurityTimeoutMs;

    @c_2(value = "ClearBufferTimeoutMs")
    public int ClearBufferTimeoutMs;

    @c_2(value = "CloseGattTimeoutMs")
    public int CloseGattTimeoutMs;

    @c_2(value = "DeviceConnectionTimeoutMs")
    public int DeviceConnectionTimeoutMs;

    @c_2(value = "DiscoverCharacteristicsTimeoutMs")
    public int DiscoverCharacteristicsTimeoutMs;

    @c_2(value = "MultipleResponseDataTimeoutMs")
    public int MultipleResponseDataTimeoutMs;

    @c_2(value = "ReadRssiTimeoutMs")
    public int ReadRssiTimeoutMs;

    @c_2(value = "RemoveBondTimeoutMs")
    public int RemoveBondTimeoutMs;

    @c_2(value = "ScanDurationTimeoutMs")
    public int ScanDurationTimeoutMs;

    @c_2(value = "WaitForHandshakeTimeoutMs")
    public int WaitForHandshakeTimeoutMs;

    @c_2(value = "WaitForPeripheralToSubscribeMs")
    public int WaitForPeripheralToSubscribeMs;

    @c_2(value = "WaitForWriteDescriptorTimeoutMs")
    public int WaitForWriteDescriptorTimeoutMs;

    @c_2(value = "WriteDataTimeoutMs")
    public int WriteDataTimeoutMs;
}
