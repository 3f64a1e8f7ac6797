package com.rentedex.laundrylink.notification.Workers;

import B.k_2;

import P0.N_2;
import P0.d_2;
import P0.x_2;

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

/**
 * Shows a reminder to upload offline vends, then schedules the next reminder one interval later.
 */
public class UploadOfflineVendsWorkerRequest extends ListenableWorker
{
    final static private int mutableFlags = PendingIntent.FLAG_UPDATE_CURRENT;

    private Thread thread;
    /**
     * 86,400 seconds. Only requests built after setIntervalMinutes see a new value.
     */
    private static long intervalSeconds = 24 * 60 * 60; // one day

    public UploadOfflineVendsWorkerRequest(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    private static k_2.d_2 buildUploadNotification()
    {
        PendingIntent uploadPendingIntent;
        k_2.d_2 builder = new k_2.d_2(NotificationHelper.getAppContext(), NotificationHelper.getProgressChannelId());

        // While an activity is available, tapping sends the upload broadcast. Otherwise it opens
        // the activity class.
        if (NotificationHelper.getCurrentActivity() != null)
        {
            Intent uploadIntent = new Intent(NotificationHelper.getUploadAction());
            // Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent whose intent
            // is replaced on each post.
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

        builder.i(NotificationHelper.getString(BluetoothDevice2.uploadNotificationTitle));
        builder.r(new k_2.b_2().h(NotificationHelper.getString(BluetoothDevice2.uploadNotificationText)));

        builder.p(IconIds.iconBusy);
        builder.f(NotificationHelper.getProgressChannelId());
        builder.n(1);
        builder.q(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.m(true);
        builder.o(true);
        builder.e(true);
        builder.g(uploadPendingIntent);

        return builder;
    }

    public static x_2 createWorkRequest()
    {
        d_2.a_2 constraintsBuilder = new d_2.a_2();
        N_2.a_2 builder = new x_2.a_2(UploadOfflineVendsWorkerRequest.class);

        constraintsBuilder.c(false);
        constraintsBuilder.b(false);

        builder.h(constraintsBuilder.a());
        builder.j(intervalSeconds, TimeUnit.SECONDS);

        return (x_2) builder.a();
    }

    private void showNotification()
    {
        k_2.d_2 builder = buildUploadNotification();
        // The fixed ID 1 lets each reminder replace the last one and lets onStopped remove it.
        NotificationHelper.getNotificationManager().notify(1, builder.b());

        x_2 workRequest = createWorkRequest();
        // Enqueuing the next request here is what makes the reminder repeat.
        NotificationHelper.getWorkManager().c(workRequest);
    }

    public static void setIntervalMinutes(long intervalMinutes)
    {
        // For example, 30 minutes gives 1,800 seconds.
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

        // Removes the reminder even if the thread never started.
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
