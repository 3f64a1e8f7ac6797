package laundry;

import com.rentedex.laundrylink.R;

/**
 * String resource ids used by the notification code: channel ids, names and descriptions, the
 * intent extra and action names, and the notification texts.
 */
public abstract class BluetoothDevice2 {
    public final static int defaultChannelId = R.string.notification_default_channel_id;
    public final static int defaultChannelName = R.string.notification_default_channel_name;
    public final static int defaultChannelDescription = R.string.notification_default_channel_description;

    public final static int progressChannelId = R.string.notification_progress_channel_id;
    public final static int progressChannelName = R.string.notification_progress_channel_name;
    public final static int progressChannelDescription = R.string.notification_progress_channel_description;

    public final static int notificationIdExtra = R.string.notification_id_extra;
    public final static int uploadAction = R.string.notification_upload_action;

    public final static int uploadNotificationTitle = R.string.notification_upload_title;
    public final static int uploadNotificationText = R.string.notification_upload_text;

    public final static int cycleComplete = R.string.notification_cycle_complete;
    public final static int lessThanOneMinute = R.string.notification_less_than_one_minute;
    public final static int oneMinuteRemaining = R.string.notification_one_minute_remaining;
    /**
     * Format string taking the whole minutes left as a long.
     */
    public final static int minutesRemaining = R.string.notification_minutes_remaining;
}
