package bluetooth.callbacks;

import app.util.StringHolder;

public interface ConnectionListener {
    /**
     * Decides, from the holder passed in, whether a candidate passes the filter.
     */
    boolean onPrepareMachineCommand(StringHolder stringHolder);

    void onMachineSync();
}
