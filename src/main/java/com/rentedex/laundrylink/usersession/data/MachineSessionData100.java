/*
 * Holds a version, hash and installation token under the single-letter Gson keys a, b and c, and
 * getLabel writes them back under the same keys in that order. There are no initializers or
 * constructor, so each field is null until it is assigned or read from data.
 */
package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import com.google.gson.annotations.SerializedName;

public final class MachineSessionData100 implements Labeled {
    @SerializedName("a")
    public String Version;

    @SerializedName("b")
    public String Hash;

    @SerializedName("c")
    public String InstallationToken;

    @Override
    public String getLabel() {
        return "{"
                + JsonBuilder.formatStringEntry("a", this.Version)
                + ","
                + JsonBuilder.formatStringEntry("b", this.Hash)
                + ","
                + JsonBuilder.formatStringEntry("c", this.InstallationToken)
                + "}";
    }
}
