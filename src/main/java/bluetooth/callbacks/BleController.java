package bluetooth.callbacks;

import app.util.ObjectHolder;

public interface BleController {

    void onMachineStartFailedConnectionLost(BluetoothState state);

    /**
     * Checks whether a vend with these arguments may go ahead. The holder gives the implementation
     * a way to hand back an extra value.
     */
    boolean onMachineDeductFunds(double d, VendingStatus state, int i, int i2, ObjectHolder holder);

    void onMachineSessionCancelled();

    void onMachineBottomPocketSelected();

    void onMachineSessionTimeout();

    void onMachineTopPocketSelected();

    void onMachineStartFailed();

    void onMachineStartFailedNoAckNackReceived(BluetoothState state);

    void onMachinePriceError(int i);

    void onMachineStartError(int i);

    void onMachinePriceFailed();

    void onMachineStarted(double d, VendingStatus state, int i, int i2, boolean z);

    void onMachinePriceUpdate(double d, VendingStatus state, int i, int i2, double d2, double d3, int i3, int i4);

    /**
     * Combined states are separate values, not flags to be OR-ed together.
     */
    public enum VendingStatus {
        Unknown,
        Busy,
        BusyAndReadyToVend,
        ReadyToVend,
        ReadyToVendAndPreTopoff,
        BusyAndReadyToVendAndPreTopoff
    }

    enum BluetoothState {
        BluetoothUnavailable,
        BluetoothTurnedOff,
        BluetoothTurnedOn
    }
}
