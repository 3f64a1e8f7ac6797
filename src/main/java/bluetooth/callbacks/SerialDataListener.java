package bluetooth.callbacks;

import app.util.BooleanHolder;

import java.util.Map;

public interface SerialDataListener {

    void onManagementMachineSetupCard(byte[] bArr);

    void onManagementClearCard();

    void onManagementCardResultData(byte[] bArr);

    void onManagementCardEnd();

    void onManagementCardBegin(int i);

    void onManagementCardFragment(int i);

    void onManagementFamilyQueryCard(Map map);

    void onManagementCardTimeout();

    /**
     * The BooleanHolder travels with the status change so the listener can hand a flag back.
     */
    void onManagementCardError(int i, BooleanHolder booleanHolder);

    void onManagementNetworkParameterCard();

    void onManagementCardUnknownError();
}
