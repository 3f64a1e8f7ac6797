package scheduling;

import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.Workers.MachineCycleCompleteWorkerRequest;
import com.rentedex.laundrylink.notification.Workers.MachineCycleProgressWorkerRequest;

/**
 * Work scheduled for the machines of the current location.
 */
public abstract class TaskScheduler {
    /**
     * Called once the location has changed: the cycle progress and completion notifications still
     * pending for the old location's machines are cancelled. WorkManager tags each request with
     * its worker's class name.
     */
    public static void cancelPending() {
        NotificationHelper.getWorkManager().cancelAllWorkByTag(MachineCycleProgressWorkerRequest.class.getName());
        NotificationHelper.getWorkManager().cancelAllWorkByTag(MachineCycleCompleteWorkerRequest.class.getName());
    }
}
