package bluetooth.callbacks;

import app.util.BooleanHolder;

import java.util.Map;

public interface SerialDataListener {

    void onDataWritten(byte[] bArr);

    void onDisconnected();

    void onRawDataReceived(byte[] bArr);

    void onReset();

    void onResponseCode(int i);

    void onRssiRead(int i);

    void onSettingsReceived(Map map);

    void onStart();

    /**
     * The BooleanHolder travels with the status change so the listener can hand a flag back.
     */
    void onStatusChanged(int i, BooleanHolder booleanHolder);

    void onStop();

    void onTimeout();
}
