/*
 * Holds fixed UUIDs for the GATT services, characteristics and descriptors the Bluetooth code
 * looks for. The class is abstract, so it cannot be instantiated and serves only as a holder for
 * these static constants.
 */
package app.bluetooth;

import java.util.UUID;

abstract class BluetoothUuids {
    /**
     * Service discovery matches the main service and its write and notify characteristics against
     * these values by UUID equality.
     */
    static final UUID esdServiceUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID esdNotifyCharacteristicUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID esdWriteCharacteristicUuid = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    static final UUID esdAuxiliaryUuid1 = UUID.fromString("49535343-ACA3-481C-91EC-D85E28A60318");
    static final UUID esdAuxiliaryUuid2 = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
    static final UUID esdAuxiliaryUuid3 = UUID.fromString("49535343-026E-3A9B-954C-97DAEF17E26E");
    /**
     * EsdGattCallback uses this service's single characteristic as both the write and the notify
     * characteristic.
     */
    static final UUID esdSecondServiceUuid = UUID.fromString("fd5abba0-3935-11e5-85a6-0002a5d5c51b");
    static final UUID esdSecondServiceCharacteristicUuid = UUID.fromString("fd5abba1-3935-11e5-85a6-0002a5d5c51b");

    static final UUID clientCharacteristicConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID serialPortProfileUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
}
