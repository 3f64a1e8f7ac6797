package bluetooth.callbacks;

import app.util.ObjectHolder;

public interface BleController {

    void addBluetoothListener(BluetoothState state);

    /**
     * Checks whether a vend with these arguments may go ahead. The holder gives the implementation
     * a way to hand back an extra value.
     */
    boolean canVend(double d, VendingStatus state, int i, int i2, ObjectHolder holder);

    void clearQueue();

    void disconnect();

    void init();

    void release();

    void reset();

    void setBluetoothListener(BluetoothState state);

    void setStatus(int i);

    void setTimeout(int i);

    void stop();

    void vend(double d, VendingStatus state, int i, int i2, boolean z);

    void vendWithPreTopoff(double d, VendingStatus state, int i, int i2, double d2, double d3, int i3, int i4);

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
