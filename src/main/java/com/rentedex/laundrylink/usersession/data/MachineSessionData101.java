package com.rentedex.laundrylink.usersession.data;

import app.util.JsonBuilder;

import app.laundry2.Labeled;

import j5.c_2;

public final class MachineSessionData101 implements Labeled {
    @c_2("Version")
    public String Version;

    @c_2("Hash")
    public String Hash;

    @c_2("InstallationToken")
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
