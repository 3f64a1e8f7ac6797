package bluetooth.callbacks;

import com.rentedex.laundrylink.defs.Machine106;

/**
 * Told when a machine's cycle has finished.
 */
public interface MachineUpdateListener {
    void onMachineUpdate(Machine106 machine);
}
