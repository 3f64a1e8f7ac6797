/*
 * Holds the same three fields as MachineSessionData100 but keys them by their full names, and
 * getLabel writes Version, Hash and InstallationToken in that order. MachineSessionDataHeader can
 * read Version and Hash from either this layout or the single-letter one.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

public final class MachineSessionData101 implements Labeled {
    @SerializedName("Version")
    public String Version;

    @SerializedName("Hash")
    public String Hash;

    @SerializedName("InstallationToken")
    public String InstallationToken;

    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("Version", this.Version)
                + ","
                + JsonBuilder.formatStringEntry("Hash", this.Hash)
                + ","
                + JsonBuilder.formatStringEntry("InstallationToken", this.InstallationToken)
                + "}";
    }
}
