package com.rentedex.laundrylink.bluetoothreader.data;

import j5.c_2;

/**
 * Holds both timeout sets. Either reference stays null until it is assigned, so check it before
 * reading a timeout through it.
 */
public final class BluetoothReaderConfigData
{
    @c_2(value = "BluetoothCommandTimeouts")
    public BluetoothCommandTimeoutsData BluetoothCommandTimeouts;

    @c_2(value = "BluetoothTimeouts")
    public BluetoothTimeoutsData BluetoothTimeouts;
}
