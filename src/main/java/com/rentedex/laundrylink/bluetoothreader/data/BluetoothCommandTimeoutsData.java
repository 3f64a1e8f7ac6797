package com.rentedex.laundrylink.bluetoothreader.data;

import j5.c_2;

/**
 * Per-command timeouts, each in milliseconds per the Ms suffix. A field that is never assigned
 * stays at the int default of 0.
 */
public final class BluetoothCommandTimeoutsData
{
    @c_2(value = "CyclePriceTimeoutMs")
    public int CyclePriceTimeoutMs;

    @c_2(value = "ManagementCardTimeoutMs")
    public int ManagementCardTimeoutMs;

    @c_2(value = "SendHandshakeTimeoutMs")
    public int SendHandshakeTimeoutMs;

    @c_2(value = "StartMachineCycleTimeoutMs")
    public int StartMachineCycleTimeoutMs;

    @c_2(value = "StartMachineSessionTimeoutMs")
    public int StartMachineSessionTimeoutMs;
}
