/*
 * Parcelable pair of an enabled flag and a Machine106, so the two travel together through Android
 * parcels. writeToParcel writes the flag as 1 or 0 and then the machine. The private parcel
 * constructor reads them back in that same order, so the two methods must change together.
 */
package app.laundry;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentedex.laundrylink.defs.Machine106;

import app.util.CommonUtils;

public final class MachineEntry implements Parcelable {
    public static final Parcelable.Creator<MachineEntry> CREATOR = new Parcelable.Creator<MachineEntry>() {
        @Override
        public MachineEntry createFromParcel(Parcel parcel) {
            return new MachineEntry(parcel);
        }

        @Override
        public MachineEntry[] newArray(int size) {
            return new MachineEntry[size];
        }
    };
    private boolean enabled;
    private Machine106 machine;

    public boolean isEnabled() {
        return this.enabled;
    }

    public Machine106 getMachine() {
        return this.machine;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public MachineEntry(boolean enabled, Machine106 machine) {
        this.enabled = enabled;
        this.machine = machine;
    }

    private MachineEntry(Parcel parcel) {
        this.enabled = parcel.readInt() != 0;
        this.machine = CommonUtils.readParcelable(parcel, Machine106.class.getClassLoader(), Machine106.class);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.enabled ? 1 : 0);
        // The flags argument is not passed on; the machine is always written with flags 0.
        parcel.writeParcelable(this.machine, 0);
    }
}
