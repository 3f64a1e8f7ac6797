package laundry.work;

import app.laundry.MachineSplitter;
import app.util.BooleanHolder;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;

import laundry.MachineTracker;

/**
 * Cycle tracking as the application drives it: a vend starts tracking its pocket, a finished
 * cycle is handed over, and a return to the app reports cycles that finished meanwhile.
 */
public abstract class LaundryWork {
    private static boolean splitSupported = false;

    /**
     * Called before sendVend: ties tracking to the signed-in account and records whether machines
     * are shown as split halves.
     */
    public static void prepareWork(String sessionKey, boolean isSplitSupported) {
        MachineTracker.bindSession(sessionKey);
        splitSupported = isSplitSupported;
    }

    /**
     * Starts tracking the vended pocket, the alt one when alt is set. With split halves shown, a
     * whole two-pocket machine is tracked as the half that was vended.
     */
    public static void sendVend(Machine106 machine, boolean alt) {
        if (splitSupported && machine.IsAltStatePossible && !(machine instanceof SplitMachine)) {
            for (Object half : MachineSplitter.splitMachine(machine)) {
                if (((SplitMachine) half).SplitIsAlt == alt) {
                    machine = (Machine106) half;
                }
            }
        }
        MachineTracker.track(machine, alt);
    }

    /**
     * The finished cycles have been handled by the app.
     */
    public static void flushPending() {
        MachineTracker.takeFinished();
    }

    /**
     * Ties tracking to the account and reports, once, whether tracked cycles finished since the
     * app last handled them.
     *
     * @param cycleFinished set to true if a tracked cycle finished
     * @return false if there is no account
     */
    public static boolean refreshAccount(String sessionKey, BooleanHolder cycleFinished) {
        if (!MachineTracker.bindSession(sessionKey)) {
            return false;
        }
        cycleFinished.setValue(MachineTracker.takeFinished());
        return true;
    }
}
