package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

/**
 * Short-key session header, where a is Version, b is Hash and c is InstallationToken. The fields
 * have no initializer, so they are null until set, and getLabel passes them on as they are.
 */
public final class MachineSessionData100 implements Labeled {
    @c_2("a")
    public String Version;

    @c_2("b")
    public String Hash;

    @c_2("c")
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
