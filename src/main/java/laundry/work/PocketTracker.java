package laundry.work;

import app.laundry.MachineSplitter;

import com.rentedex.laundrylink.MachineHelper;
import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import java.util.ArrayList;

import laundry.MachineTracker;

/**
 * Tracking of machines the user picks from the machine list.
 */
public abstract class PocketTracker {
    /**
     * A split half tracks its own pocket, whatever alt says.
     *
     * @return true if tracking started
     */
    public static boolean trackPocket(Machine106 machine, boolean alt) {
        return MachineTracker.track(machine, alt);
    }

    /**
     * @return true if the pocket is already tracked
     */
    public static boolean isPocketReady(Machine106 machine, boolean alt) {
        if (machine instanceof SplitMachine) {
            alt = ((SplitMachine) machine).SplitIsAlt;
        }
        return MachineTracker.isPocketTracked(machine.SerialNumber, alt);
    }

    /**
     * @return the machines of the list that are tracked; a tracked half comes back as that half
     *      of the listed machine
     */
    public static ArrayList selectTrackable(ArrayList machines) {
        ArrayList result = new ArrayList();
        for (Object o : MachineTracker.getTracked()) {
            Machine106 tracked = (Machine106) o;
            Machine106 machine = MachineHelper.findBySerialIn(machines, tracked.SerialNumber);
            if (machine == null) {
                continue;
            }
            if (tracked instanceof SplitMachine) {
                for (Object half : MachineSplitter.splitMachine(machine)) {
                    if (((SplitMachine) half).SplitIsAlt.equals(((SplitMachine) tracked).SplitIsAlt)) {
                        result.add(half);
                    }
                }
            } else if (!result.contains(machine)) {
                result.add(machine);
            }
        }
        return result;
    }
}
