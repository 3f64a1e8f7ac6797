/*
 * Static helpers derive values from a Machine106: an int packing the serial number with two split
 * markers, the decoding of that int, an icon chosen by machine type, and two formatted messages.
 * Each method detects a SplitMachine with instanceof and reads its SplitIsAlt; any other
 * Machine106 counts as not split.
 */
package laundry.work;

import app.laundry.MachineTypes;
import app.util.CommonUtils;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.util.Locale;

public abstract class MachineStatus {
    /*
    @return the number parsed from SerialNumber by CommonUtils.parseIntOr, with the split flags
        stored in the upper bits
     */
    public static int machineFlags(Machine106 m) {
        // An unparsable SerialNumber falls back to 0, leaving only the flag bits.
        int serialNumber = CommonUtils.parseIntOr(m.SerialNumber, 0);
        boolean isSplit = false;
        boolean splitIsAlt = false;
        if(m instanceof SplitMachine) {
            isSplit = true;
            splitIsAlt = ((SplitMachine) m).SplitIsAlt;
        }

        int flags = 0;
        if(isSplit) {
            flags |= 0x10000000; // bit 28
        }
        if(splitIsAlt) {
            flags |= 0x20000000; // bit 29
        }
        // Serials must stay below bit 28 or they collide with the flags; serial 1234 on an
        // alternate split machine gives 0x300004D2.
        return serialNumber | flags;
    }

    public static boolean hasSplitFlag(int machineFlags) {
        // Comparing with 0 works because bits 28 and 29 alone are positive ints.
        return 0 < (machineFlags & 0x10000000);
    }

    public static boolean hasAltFlag(int machineFlags) {
        return 0 < (machineFlags & 0x20000000);
    }

    public static int stripFlags(int machineFlags) {
        // The mask keeps bits 0 to 27, so 0x300004D2 becomes 1234 again.
        return machineFlags & 0xFFFFFFF;
    }

    public static int iconForSerial(String serial) {
        // Washer is tested first, so a serial matching both tests gets iconStopped.
        if(MachineTypes.isWasher(serial)) {
            return IconIds.iconStopped;
        }
        if(MachineTypes.isDryer(serial)) {
            return IconIds.iconReady;
        }
        return IconIds.iconDefault;
    }

    public static String cycleCompleteMessage(Machine106 m) {
        boolean isSplit = false;
        boolean splitIsAlt = false;
        if(m instanceof SplitMachine) {
            isSplit = true;
            splitIsAlt = ((SplitMachine) m).SplitIsAlt;
        }
        // Booleans print as true or false, as in "EsdMachineCycleComplete 1234 true false".
        return String.format(Locale.US,"EsdMachineCycleComplete %s %s %s",
                m.SerialNumber,
                isSplit, splitIsAlt);
    }

    public static String cycleProgressMessage(Machine106 m) {
        boolean isSplit = false;
        boolean splitIsAlt = false;
        if(m instanceof SplitMachine) {
            isSplit = true;
            splitIsAlt = ((SplitMachine) m).SplitIsAlt;
        }
        return String.format(Locale.US,"EsdMachineCycleProgress %s %s %s",
                m.SerialNumber,
                isSplit, splitIsAlt);
    }
}
