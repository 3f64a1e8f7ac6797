package com.rentedex.laundrylink.defs;

/**
 * A revalue session from CreateRevalueSession: its revalue_session_id and the hash that goes with
 * it, both put into the payment page address.
 */
public final class ActivationCodeChecker
{
    private final String laundryId;
    private final String activationCode;

    public ActivationCodeChecker(String laundryId, String activationCode)
    {
        this.laundryId = laundryId;
        this.activationCode = activationCode;
    }

    public String getLaundryId()
    {
        return laundryId;
    }

    public String getActivationCode()
    {
        return activationCode;
    }

    /** True when the server gave both the session id and its hash. */
    public boolean isCodeValid()
    {
        return laundryId != null && !laundryId.isEmpty() && activationCode != null && !activationCode.isEmpty();
    }
}
