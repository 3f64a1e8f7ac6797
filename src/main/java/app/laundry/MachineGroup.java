/*
 * Parcelable named group of MachineEntry items with a numeric GroupType. It writes the name, the
 * type code, the entry count and then each entry. The parcel constructor reads the same sequence
 * and uses the count to know how many entries follow, so both sides must keep this order in step.
 */
package app.laundry;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

public final class MachineGroup implements Parcelable {
    public static final Parcelable.Creator<MachineGroup> CREATOR = new Parcelable.Creator<MachineGroup>() {
        @Override
        public MachineGroup createFromParcel(Parcel parcel) {
            return new MachineGroup(parcel);
        }

        @Override
        public MachineGroup[] newArray(int size) {
            return new MachineGroup[size];
        }
    };
    private String name;
    private GroupType type;
    private ArrayList entries;

    public GroupType getType() {
        return this.type;
    }

    public ArrayList getEntries() {
        // Returns the stored list itself, so changes made by a caller show up in this group and in
        // what is later parcelled.
        return this.entries;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The list is kept as passed, not copied, and every element must be a MachineEntry or the cast
     * in writeToParcel fails.
     */
    public MachineGroup(String name, GroupType type, ArrayList entries) {
        this.name = name;
        this.type = type;
        this.entries = entries;
    }

    private MachineGroup(Parcel parcel) {
        this.name = parcel.readString();
        this.type = new GroupType(parcel.readInt());
        this.entries = new ArrayList();
        int count = parcel.readInt();

        for (int i = 0; i < count; ++i) {
            this.entries.add(CommonUtils.readParcelable(parcel, MachineEntry.class.getClassLoader(), MachineEntry.class));
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeInt(this.type.code);
        parcel.writeInt(this.entries.size());

        Iterator iterator = this.entries.iterator();

        while (iterator.hasNext()) {
            MachineEntry entry = (MachineEntry) iterator.next();
            parcel.writeParcelable(entry, 0);
        }

    }

    public static class GroupType {
        public final int code;

        public GroupType(int code) {
            this.code = code;
        }
    }
}
