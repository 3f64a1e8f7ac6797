/*
 * Reads only Version and Hash, accepting either the full-name keys or the single-letter alternates
 * a and b.
 */
package com.rentedex.laundrylink.usersession.data;

import com.google.gson.annotations.SerializedName;

public final class MachineSessionDataHeader {
    @SerializedName(
            value = "Version",
            alternate = "a"
    )
    public String Version;

    @SerializedName(
            value = "Hash",
            alternate = "b"
    )
    public String Hash;
}
