package laundry.work;

import com.rentedex.laundrylink.defs.Machine106;

/**
 * Whether the reported state of a machine can be relied on.
 */
public abstract class MachineBlockCheck {
    /**
     * @return true, meaning not blocked, when the machine is reported online
     */
    public static boolean check(Machine106 machine) {
        return Boolean.TRUE.equals(machine.IsOnline);
    }
}
