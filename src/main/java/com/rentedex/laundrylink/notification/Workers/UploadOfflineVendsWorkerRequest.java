/*
 * Shows a reminder to upload offline vends, then schedules its own next run to form a repeating
 * chain. Each run posts notification 1 on the progress channel and enqueues a fresh copy of this
 * request delayed by intervalSeconds, which defaults to one day. Tapping the notification sends
 * the upload action broadcast if the app has a current activity, and otherwise launches the login
 * activity class. onStopped waits for the posting thread and then cancels notification 1.
 */
package com.rentedex.laundrylink.notification.Workers;

import androidx.core.app.NotificationCompat;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import com.rentedex.laundrylink.notification.NotificationHelper;

import laundry.BluetoothDevice2;
import laundry.work.IconIds;

public class UploadOfflineVendsWorkerRequest extends ListenableWorker
{
    /**
     * Combined with FLAG_IMMUTABLE below. Both PendingIntents use request code 0, and this flag
     * makes a new request refresh a matching existing one rather than reuse it unchanged.
     */
    final static private int mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT;

    private Thread thread;
    /**
     * Static, so a change through setIntervalMinutes applies to every request created afterwards
     * in this process. Default 24*60*60 = 86400 seconds.
     */
    private static long intervalSeconds = 24 * 60 * 60; // one day

    public UploadOfflineVendsWorkerRequest(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    private static NotificationCompat.Builder buildUploadNotification()
    {
        PendingIntent uploadPendingIntent;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationHelper.getAppContext(), NotificationHelper.getProgressChannelId());

        // The choice is made when the notification is built, not when it is tapped.
        if (NotificationHelper.getCurrentActivity() != null)
        {
            Intent uploadIntent = new Intent(NotificationHelper.getUploadAction());
            uploadPendingIntent = PendingIntent.getBroadcast(NotificationHelper.getAppContext(),
                    0, uploadIntent,
                    PendingIntent.FLAG_IMMUTABLE | mutableFlags);
        }
        else
        {
            Intent notificationIntent = new Intent(NotificationHelper.getAppContext(), NotificationHelper.getActivityClass());
            uploadPendingIntent = PendingIntent.getActivity(NotificationHelper.getAppContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE | mutableFlags);
        }

        builder.setContentTitle(NotificationHelper.getString(BluetoothDevice2.uploadNotificationTitle));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(NotificationHelper.getString(BluetoothDevice2.uploadNotificationText)));

        builder.setSmallIcon(IconIds.iconBusy);
        builder.setChannelId(NotificationHelper.getProgressChannelId());
        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it once
        // tapped.
        builder.setPriority(1);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setContentIntent(uploadPendingIntent);

        return builder;
    }

    /**
     * Reads intervalSeconds at call time. No charging or battery condition is set.
     */
    public static OneTimeWorkRequest createWorkRequest()
    {
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(UploadOfflineVendsWorkerRequest.class);

        constraintsBuilder.setRequiresCharging(false);
        constraintsBuilder.setRequiresBatteryNotLow(false);

        builder.setConstraints(constraintsBuilder.build());
        builder.setInitialDelay(intervalSeconds, TimeUnit.SECONDS);

        return (OneTimeWorkRequest) builder.build();
    }

    private void showNotification()
    {
        NotificationCompat.Builder builder = buildUploadNotification();
        // A fixed id, so each run replaces the previous reminder and onStopped can cancel it.
        NotificationHelper.getNotificationManager().notify(1, builder.build());

        OneTimeWorkRequest workRequest = createWorkRequest();
        // A plain enqueue rather than unique work, so every chain that runs schedules its own
        // successor.
        NotificationHelper.getWorkManager().enqueue(workRequest);
    }

    public static void setIntervalMinutes(long intervalMinutes)
    {
        // Example: 30 minutes gives 1800 seconds for the next created request.
        intervalSeconds = intervalMinutes * 60;
    }

    @Override
    public void onStopped()
    {
        super.onStopped();

        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (final InterruptedException e)
            {
                e.printStackTrace();
            }

            thread = null;
        }

        // Runs after the join, so a notify still in progress cannot repost the reminder after this
        // cancel.
        NotificationHelper.getNotificationManager().cancel(1);
    }

    @Override
    public ListenableFuture startWork()
    {
        thread = new Thread("Upload Offline Vends Worker Request Thread")
        {
            @Override
            public void run()
            {
                showNotification();
            }
        };

        thread.start();

        return new ThreadJoinFuture(thread);
    }
}
