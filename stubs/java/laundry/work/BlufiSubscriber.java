package laundry.work;

import com.rentedex.laundrylink.defs.CardInformation;

/**
 * Stand-in for an outside subscription service that the app tells, after each refresh, which card
 * account and location the user is on. Only this call is known, not the service, so the
 * stand-in keeps the last subscription and sends it nowhere.
 */
public final class BlufiSubscriber {
    private static String accountNumber;
    private static String locationId;

    public static synchronized void subscribe(CardInformation account, String location) {
        accountNumber = account == null ? null : account.AccountNumber;
        locationId = location;
    }
}
