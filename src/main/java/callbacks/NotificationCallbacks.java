package callbacks;

import android.app.Activity;

import com.rentedex.laundrylink.defs.Machine106;

/**
 * What the notification code needs from the application: the current activity, the activity to
 * open from a notification, and word that a tracked machine has finished its cycle.
 */
public interface NotificationCallbacks {
    Activity getActivity();

    Class getActivityClass();

    void onMachineCleared(Machine106 machine);
}
