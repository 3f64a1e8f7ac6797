package bluetooth.callbacks;

import app.util.BooleanHolder;

import java.util.Map;

public interface SerialDataListener {

    void onManagementCardWritten(byte[] bArr);

    void onManagementCardErased();

    void onManagementCardData(byte[] bArr);

    void onManagementCardSessionEnded();

    void onStatusChanged(int i);

    void onManagementCardProgress(int i);

    void onManagementCardValuesRead(Map map);

    void onManagementCardTimeout();

    /**
     * The BooleanHolder travels with the status change so the listener can hand a flag back.
     */
    void onManagementCardResult(int i, BooleanHolder booleanHolder);

    void onManagementCardSkipped();

    void onManagementCardFailed();
}
