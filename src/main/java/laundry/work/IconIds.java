/*
 * Groups drawable resource ids as constants so callers such as MachineStatus.iconForSerial can
 * pick an icon by name.
 */
package laundry.work;

import com.rentedex.laundrylink.R;

// Icon resource ids
public abstract class IconIds {
    public final static int iconReady = R.drawable.icon_ready;

    public final static int iconBusy = R.drawable.icon_busy;

    public final static int iconDefault = R.drawable.icon_default;
    public final static int iconStopped = R.drawable.icon_stopped;
}
