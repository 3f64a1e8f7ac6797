/*
 * Callbacks for a management card exchange: begin with a status code, fragment progress, result
 * data, end, timeout and error. onManagementCardError also gets a BooleanHolder the implementer
 * may set.
 */
package bluetooth.callbacks;

import app.util.BooleanHolder;

import java.util.Map;

public interface SerialDataListener {

    void onManagementMachineSetupCard(byte[] cardId);

    void onManagementClearCard();

    void onManagementCardResultData(byte[] code);

    void onManagementCardEnd();

    void onManagementCardBegin(int statusCode);

    void onManagementCardFragment(int progress);

    void onManagementFamilyQueryCard(Map values);

    void onManagementCardTimeout();

    void onManagementCardError(int statusCode, BooleanHolder shouldClearAlert);

    void onManagementNetworkParameterCard();

    void onManagementCardUnknownError();
}
