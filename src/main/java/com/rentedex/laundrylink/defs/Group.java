/*
 * Represents a group by ID, label and address. Two groups are equal when their IDs match ignoring
 * case, and hashCode folds case the same way. As a Parcelable, it writes and reads its three
 * strings in one fixed order so it can pass between Android components.
 */
package com.rentedex.laundrylink.defs;

import app.laundry2.Labeled;
import app.util.JsonBuilder;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

public final class Group implements Parcelable, Labeled
{
    @SerializedName(value = "GroupID")
    public String GroupID = "";

    @SerializedName(value = "Label")
    public String Label = "";

    @SerializedName(value = "Address")
    public String Address = "";

    @Override
    public String getLabel()
    {
        return "{" + JsonBuilder.formatStringEntry("GroupID", GroupID) + "," +
                JsonBuilder.formatStringEntry("Label", Label) + "," +
                JsonBuilder.formatStringEntry("Address", Address) + "}";
    }

    @Override
    public boolean equals(Object _other)
    {
        if (this == _other)
        {
            return true;
        }

        if (_other == null)
        {
            return false;
        }

        // An exact class match rejects any other type before the cast below.
        if (Group.class != _other.getClass())
        {
            return false;
        }

        Group other = (Group)_other;

        // Only the ID decides equality, so groups that differ only in label or address are equal.
        // A null ID on this side throws, while a null ID on the other side gives false.
        return GroupID.equalsIgnoreCase(other.GroupID);
    }

    @Override
    public int hashCode()
    {
        if (GroupID == null)
        {
            return 0;
        }

        // Folds each char the same way equalsIgnoreCase compares it, so equal groups hash alike.
        int hash = 0;
        for (int i = 0; i < GroupID.length(); i++)
        {
            // Example: "Ab" folds to 'a' (97) and 'b' (98), so the hash is 31*97+98 = 3105, the
            // same as for "AB" or "ab".
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(GroupID.charAt(i)));
        }
        return hash;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * These three writes must stay in the same order as the reads in the private constructor, or
     * values land in the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(GroupID);
        parcel.writeString(Label);
        parcel.writeString(Address);
    }

    public Group()
    {
    }

    private Group(Parcel parcel)
    {
        GroupID = parcel.readString();
        Label = parcel.readString();
        Address = parcel.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Group objects and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
