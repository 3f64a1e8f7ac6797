/*
 * Static holder for the application context and an optional NotificationCallbacks, through which
 * the workers and receivers in this package reach strings, the notification manager, WorkManager
 * and the app's activities. initialize must run before any method that reads appContext, or those
 * calls throw a NullPointerException. On API 26 and above it also registers the default and
 * progress notification channels. The callbacks are optional: without them, activity lookups
 * return null and machine-cleared events are dropped.
 */
package com.rentedex.laundrylink.notification;

import androidx.work.WorkManager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import callbacks.NotificationCallbacks;

import com.rentedex.laundrylink.defs.Machine106;

import laundry.BluetoothDevice2;

public abstract class NotificationHelper
{
    /**
     * Set only by initialize, and read by every string, manager and WorkManager getter below.
     */
    private static Context appContext;
    /**
     * Null until setCallbacks is called; getCurrentActivity, getActivityClass and
     * notifyMachineCleared all check for null first.
     */
    private static NotificationCallbacks callbacks;

    /**
     * Always returns true. The context is kept in a static field and reused by every later call,
     * so the channels are created with it here.
     */
    public static boolean initialize (final Context context)
    {
        appContext = context;
        createNotificationChannels();

        return true;
    }

    public static void setCallbacks(final NotificationCallbacks notificationCallbacks)
    {
        callbacks = notificationCallbacks;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    public static Activity getCurrentActivity()
    {
        return (callbacks != null) ? callbacks.getCurrentActivity() : null;
    }


    public static String getDefaultChannelId()
    {
        return getString(BluetoothDevice2.defaultChannelId);
    }

    public static String getNotificationIdExtraKey()
    {
        return getString(BluetoothDevice2.notificationIdExtra);
    }

    private static void createNotificationChannels()
    {
        // Notification channels exist only from API 26 (O); on older versions no channels are
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationManager notificationManager = getNotificationManager();

            // Default-importance channel with vibration off and full content on the lock screen;
            // the cycle progress notifications post here.
            final NotificationChannel notificationChannel = new NotificationChannel(getDefaultChannelId(),
                    appContext.getString(BluetoothDevice2.defaultChannelName), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(appContext.getString(BluetoothDevice2.defaultChannelDescription));
            notificationChannel.enableVibration(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);

            // Built with the progress channel id, high importance and vibration on; the
            // offline-vends upload reminder posts on this channel.
            final NotificationChannel uploadNotificationChannel = new NotificationChannel(getProgressChannelId(),
                    appContext.getString(BluetoothDevice2.progressChannelName), NotificationManager.IMPORTANCE_HIGH);
            uploadNotificationChannel.setDescription(appContext.getString(BluetoothDevice2.progressChannelDescription));
            uploadNotificationChannel.enableVibration(true);
            uploadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(uploadNotificationChannel);
        }
    }

    public static NotificationManager getNotificationManager()
    {
        return (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the login activity class from the callbacks; the upload worker builds its launch
     * Intent from it when no activity is current.
     */
    public static Class getActivityClass()
    {
        return (callbacks != null) ? callbacks.getLoginActivity() : null;
    }

    public static String getString(final int stringResId)
    {
        return appContext.getString(stringResId);
    }

    /**
     * formatArgs fill the placeholders of the resource's format string, e.g. a minute count for
     * the minutes-remaining text.
     */
    public static String getFormattedString(final int stringResId, final Object ... formatArgs)
    {
        return appContext.getString(stringResId,formatArgs);
    }

    public static String getProgressChannelId()
    {
        return getString(BluetoothDevice2.progressChannelId);
    }

    public static String getUploadAction()
    {
        return getString(BluetoothDevice2.uploadAction);
    }

    public static WorkManager getWorkManager()
    {
        return WorkManager.getInstance(appContext);
    }

    /**
     * Called by the progress worker on the main thread after a finished machine has been cleared
     * from tracking.
     */
    public static void notifyMachineCleared(final Machine106 machine)
    {
        if (callbacks != null)
        {
            callbacks.onMachineUpdate(machine);
        }
    }
}
