package com.rentedex.laundrylink.usersession.data;

import j5.c_2;

/**
 * Each value matches a MachineSessionData101 key, and each alternate matches a
 * MachineSessionData100 key.
 */
public final class MachineSessionDataHeader {
    @c_2(
            value = "Version",
            alternate = "a"
    )
    public String Version;

    @c_2(
            value = "Hash",
            alternate = "b"
    )
    public String Hash;
}
