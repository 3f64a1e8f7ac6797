/*
 * Declares the callbacks an implementer receives about a machine over Bluetooth: start results and
 * errors, price updates and failures, pocket selection, session timeout or cancel, and a
 * deduct-funds request answered with a boolean. The two nested enums qualify these calls.
 */
package bluetooth.callbacks;

import app.util.ObjectHolder;

public interface BleController {

    void onMachineStartFailedConnectionLost(BluetoothState state);

    /**
     * Unlike the other calls this one returns a value, and it also receives an ObjectHolder
     * alongside price, status, minutes and seconds.
     */
    boolean onMachineDeductFunds(double price, VendingStatus vendingStatus, int minutes, int seconds, ObjectHolder amount);

    void onMachineSessionCancelled();

    void onMachineBottomPocketSelected();

    void onMachineSessionTimeout();

    void onMachineTopPocketSelected();

    void onMachineStartFailed();

    void onMachineStartFailedNoAckNackReceived(BluetoothState state);

    void onMachinePriceError(int error);

    void onMachineStartError(int error);

    void onMachinePriceFailed();

    void onMachineStarted(double price, VendingStatus vendingStatus, int minutes, int seconds, boolean altCycle);

    void onMachinePriceUpdate(double price, VendingStatus vendingStatus, int minutes, int seconds, double basePrice, double unitPrice, int baseMinutes, int unitMinutes);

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
