package offline;

import androidx.work.WorkInfo;

import com.rentedex.laundrylink.notification.NotificationHelper;
import com.rentedex.laundrylink.notification.Workers.UploadOfflineVendsWorkerRequest;

import java.util.List;

/**
 * Debug view of the offline-vend upload reminders that WorkManager holds.
 */
public abstract class OfflineVendNotifier {

    /**
     * Lists every reminder request with its id, state and run attempt. It blocks until WorkManager
     * answers, so it must not run on the main thread.
     */
    public static String getDebugMessage() {
        StringBuilder message = new StringBuilder();

        try {
            // WorkManager tags each request with its worker's class name.
            List<WorkInfo> infos = NotificationHelper.getWorkManager()
                    .getWorkInfosByTag(UploadOfflineVendsWorkerRequest.class.getName()).get();

            message.append("Pending notifications: ").append(infos.size());

            for (WorkInfo info : infos) {
                message.append("\n").append(info.getId()).append(" ").append(info.getState())
                        .append(" (attempt ").append(info.getRunAttemptCount()).append(")");
            }
        } catch (Exception e) {
            message.append("Pending notifications unavailable: ").append(e);
        }

        return message.toString();
    }
}
