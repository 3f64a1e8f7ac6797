/*
 * Runs one progress check for a tracked machine, then either schedules the next check or finishes
 * the cycle. Each run decodes the machine and its cycle times from the input data and works out
 * the seconds left. Unless the data is marked silent, it posts a notification on the default
 * channel whose id comes from the machine's flags. While time remains, it enqueues a replacement
 * request under the machine's unique work name with a delay of at most five seconds, so the checks
 * form a chain. When nothing remains, it vibrates, clears the machine from tracking on a
 * background thread and reports the clear on the main thread. All of this runs on a private thread
 * whose end completes the WorkerFuture.
 */
package com.rentedex.laundrylink.notification.Workers;

import androidx.core.app.NotificationCompat;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.rentedex.laundrylink.defs.Machine106;
import com.rentedex.laundrylink.defs.SplitMachine;
import com.rentedex.laundrylink.notification.NotificationDismissedReceiver;
import com.rentedex.laundrylink.notification.NotificationHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import laundry.BluetoothDevice2;
import laundry.work.MachineStatus;
import laundry.MachineTracker;
import laundry.work.MachineWorkData;

import app.laundry.ThreadUtils;

import app.util.BooleanHolder;
import app.util.CommonUtils;
import app.util.ObjectHolder;

public class MachineCycleProgressWorkerRequest extends ListenableWorker
{
    /**
     * The thread running notifyProgress; onStopped joins it. The clear-tracking thread started in
     * notifyProgress is a separate local.
     */
    private Thread thread;


    public MachineCycleProgressWorkerRequest(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    /**
     * Swiping the notification away fires this broadcast to NotificationDismissedReceiver with the
     * id as an extra. The id is also the request code, so each machine gets its own PendingIntent
     * instead of sharing one whose extra names another machine.
     */
    private PendingIntent createDismissIntent(final Context context, final int notificationId)
    {
        final Intent dismissIntent = new Intent(context, NotificationDismissedReceiver.class);
        dismissIntent.putExtra(NotificationHelper.getNotificationIdExtraKey(), notificationId);

        return PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The notification is neither ongoing nor auto-cancelled, so the user can swipe it away, which
     * fires the delete intent. setOnlyAlertOnce keeps the updates that repeat every few seconds
     * under the same id from sounding again.
     */
    private NotificationCompat.Builder buildProgressNotification(final String title, final String notificationText, final int maxProgress,
                                              final int currentProgress, final boolean isVisible, final int iconId, final int notificationId)
    {
        return new NotificationCompat.Builder(NotificationHelper.getAppContext(), NotificationHelper.getDefaultChannelId())
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setSmallIcon(iconId)
                .setChannelId(NotificationHelper.getDefaultChannelId())
                .setPriority(0)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setAutoCancel(false)
                .setDeleteIntent(createDismissIntent(NotificationHelper.getAppContext(), notificationId));
    }




    /**
     * The first check of a chain runs after a 5-second delay.
     */
    public static OneTimeWorkRequest createWorkRequest(final Machine106 machine, final boolean mainTracked, final boolean altTracked, final Date btCycleStarted109,
                                        final Date btCycleEnd109, final Date timeCycleStarted, final Date timeCycleEnd, final boolean altOnly)
    {
        return createWorkRequestWithDelay(machine, mainTracked, altTracked, btCycleStarted109,
                btCycleEnd109, timeCycleStarted, timeCycleEnd, altOnly, 5);
    }

    /**
     * Shared by the public entry point and the reschedule in notifyProgress, which passes a delay
     * of up to five seconds.
     */
    private static OneTimeWorkRequest createWorkRequestWithDelay(final Machine106 machine, final boolean mainTracked, final boolean altTracked, final Date btCycleStarted109,
                                                  final Date btCycleEnd109, final Date timeCycleStarted, final Date timeCycleEnd, final boolean altOnly, final long seconds)
    {
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        final WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MachineCycleProgressWorkerRequest.class);

        // No charging or battery condition, so only the delay holds the request back.
        constraintsBuilder.setRequiresCharging(false);
        constraintsBuilder.setRequiresBatteryNotLow(false);

        builder.setConstraints(constraintsBuilder.build());
        builder.setInitialDelay(seconds, TimeUnit.SECONDS);
        builder.setInputData(MachineWorkData.toWorkData(machine, mainTracked, altTracked, btCycleStarted109,
                btCycleEnd109, timeCycleStarted, timeCycleEnd, altOnly));

        return (OneTimeWorkRequest) builder.build();
    }

    private void notifyProgress()
    {
        // One instant is used for every remaining-time calculation in this run.
        final Date timeNow = new Date();
        final ObjectHolder<Machine106> machineHolder = new ObjectHolder<>(new Machine106());
        final BooleanHolder mainTracked = new BooleanHolder();
        final BooleanHolder altTracked = new BooleanHolder();
        final BooleanHolder silent = new BooleanHolder();
        final ObjectHolder<Date> btCycleStartedHolder = new ObjectHolder<>(new Date());
        final ObjectHolder<Date> btCycleEndHolder = new ObjectHolder<>(new Date());
        final ObjectHolder<Date> timeCycleStartedHolder = new ObjectHolder<>(new Date());
        final ObjectHolder<Date> timeCycleEndHolder = new ObjectHolder<>(new Date());

        MachineWorkData.fromWorkData(getInputData(), machineHolder, mainTracked, altTracked, btCycleStartedHolder,
                btCycleEndHolder, timeCycleStartedHolder, timeCycleEndHolder, silent);

        long remainingSeconds;
        String setupType, machineLabel;
        boolean showProgress = true;
        boolean continueTracking = true;
        int progressMax = 0;
        int progressValue = 0;

        // A split machine covers one side, so SplitIsAlt alone picks the time used and the
        // mainTracked and altTracked flags are not read.
        if (machineHolder.getValue() instanceof SplitMachine)
        {
            final SplitMachine splitMachine = (SplitMachine) machineHolder.getValue();
            setupType = splitMachine.SplitSetupType;
            machineLabel = splitMachine.SplitLabel;

            if (!splitMachine.SplitIsAlt)
            {
                // Only a time still in the future yields a positive count; a time now or past
                // gives 0. Example: now 10:00:00 with start 10:02:30 gives 150 seconds.
                if (timeNow.compareTo(timeCycleStartedHolder.getValue()) < 0)
                {
                    remainingSeconds = CommonUtils.secondsBetween(timeNow, timeCycleStartedHolder.getValue());
                }
                else
                {
                    remainingSeconds = 0;
                }
            }
            else
            {
                if (timeNow.compareTo(timeCycleEndHolder.getValue()) < 0)
                {
                    remainingSeconds = CommonUtils.secondsBetween(timeNow, timeCycleEndHolder.getValue());
                }
                else
                {
                    remainingSeconds = 0;
                }
            }
        }
        else
        {
            setupType = machineHolder.getValue().SetupType;
            machineLabel = machineHolder.getValue().Label;

            // Use the longer remaining time when both Main and Alt are tracked
            if (mainTracked.getValue() && altTracked.getValue())
            {
                long remainingMainSeconds;
                long remainingAltSeconds;

                if (timeNow.compareTo(timeCycleStartedHolder.getValue()) < 0)
                {
                    remainingMainSeconds = CommonUtils.secondsBetween(timeNow, timeCycleStartedHolder.getValue());
                }
                else
                {
                    remainingMainSeconds = 0;
                }

                if (timeNow.compareTo(timeCycleEndHolder.getValue()) < 0)
                {
                    remainingAltSeconds = CommonUtils.secondsBetween(timeNow, timeCycleEndHolder.getValue());
                }
                else
                {
                    remainingAltSeconds = 0;
                }

                remainingSeconds = (remainingMainSeconds >= remainingAltSeconds) ? remainingMainSeconds : remainingAltSeconds;
            }
            else if (mainTracked.getValue() && !altTracked.getValue())
            {
                if (timeNow.compareTo(timeCycleStartedHolder.getValue()) < 0)
                {
                    remainingSeconds = CommonUtils.secondsBetween(timeNow, timeCycleStartedHolder.getValue());
                }
                else
                {
                    remainingSeconds = 0;
                }
            }
            else if (!mainTracked.getValue() && altTracked.getValue())
            {
                if (timeNow.compareTo(timeCycleEndHolder.getValue()) < 0)
                {
                    remainingSeconds = CommonUtils.secondsBetween(timeNow, timeCycleEndHolder.getValue());
                }
                else
                {
                    remainingSeconds = 0;
                }
            }
            else
            {
                remainingSeconds = 0;
            }
        }

        // Integer division truncates: 150 s gives 2 minutes and 59 s gives 0.
        final long remainingMinutes = (remainingSeconds / 60);
        final String progressText;

        // 0 seconds or fewer means the cycle is complete, which also stops rescheduling. 1–59 s
        // shows less than a minute, 60–119 s shows one minute, and 120 s or more shows the
        // formatted minute count.
        if (remainingMinutes <= 0)
        {
            if (remainingSeconds <= 0)
            {
                progressText = NotificationHelper.getString(BluetoothDevice2.cycleComplete);
                showProgress = false;
                continueTracking = false;
            }
            else
            {
                // less than a minute left
                progressText = NotificationHelper.getString(BluetoothDevice2.lessThanOneMinute);
            }
        }
        else if (remainingMinutes == 1L)
        {
            // one minute left
            progressText = NotificationHelper.getString(BluetoothDevice2.oneMinuteRemaining);
        }
        else
        {
            // minutes remaining
            progressText = NotificationHelper.getFormattedString(BluetoothDevice2.minutesRemaining, remainingMinutes);
            showProgress = false;
            progressMax = (int) (remainingMinutes * 60);
            progressValue = (int)(progressMax - remainingSeconds);
        }

        // Silent data only skips posting; the reschedule or the clear below still happens.
        if (!silent.getValue())
        {
            final int iconId = MachineStatus.iconForSerial(setupType);
            // The same value NotificationDismissedReceiver splits back into machine number and
            // flags. Reposting under it replaces the previous progress notification.
            final int notificationId = MachineStatus.machineFlags(machineHolder.getValue());
            final NotificationCompat.Builder builder = buildProgressNotification(machineLabel, progressText, progressMax,
                    progressValue, showProgress, iconId, notificationId);
            NotificationHelper.getNotificationManager().notify(notificationId, builder.build());
        }

        // continueTracking is true only when remainingSeconds is at least 1. The next delay is the
        // smaller of that and 5, e.g. 3 s left gives a 3-second delay and 40 s gives 5.
        if (continueTracking)
        {
            // Check again in at most five seconds.
            long seconds;

            if (remainingSeconds >= 5)
            {
                seconds = 5;
            }
            else if (remainingSeconds > 0)
            {
                seconds = remainingSeconds;
            }
            else
            {
                seconds = 0;
            }

            // altOnly is recomputed from MachineTracker for the next request rather than carried
            // over from this run's input data.
            final OneTimeWorkRequest workRequest = MachineCycleProgressWorkerRequest.createWorkRequestWithDelay(machineHolder.getValue(), mainTracked.getValue(),
                    altTracked.getValue(), btCycleStartedHolder.getValue(), btCycleEndHolder.getValue(), timeCycleStartedHolder.getValue(),
                    timeCycleEndHolder.getValue(), MachineTracker.isAltOnly(machineHolder.getValue()), seconds);

            final WorkManager workManager = NotificationHelper.getWorkManager();
            // REPLACE drops any pending request under the same name, so each machine keeps at most
            // one queued progress check.
            workManager.enqueueUniqueWork(MachineStatus.cycleProgressMessage(machineHolder.getValue()), ExistingWorkPolicy.REPLACE, workRequest);
        }
        else
        {
            // Blocks this worker thread for about three seconds between two pulses before the
            // clear thread starts.
            vibrate();

            // Clear the machine in a background thread, then post the callback.
            final Thread thread = new Thread("Machine Cycle Progress Worker Request Clear Tracked Machine Thread")
            {
                @Override
                public void run()
                {
                    MachineTracker.clearTracked(machineHolder.getValue());

                    ThreadUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationHelper.notifyMachineCleared(machineHolder.getValue());
                        }
                    });
                }
            };
            thread.start();
        }
    }

    private Vibrator getVibrator()
    {
        return (Vibrator) NotificationHelper.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * VIBRATOR_MANAGER_SERVICE exists only from API 31 (S); vibrate calls this path only on those
     * versions.
     */
    private VibratorManager getVibratorManager()
    {
        return (VibratorManager) NotificationHelper.getAppContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
    }

    /**
     * Pattern: a 1000 ms pulse, a 3000 ms sleep on the calling thread, then a 500 ms pulse. If the
     * sleep is interrupted, the interrupt is recorded and the second pulse fires early. With no
     * manager, nothing vibrates and an exception is recorded.
     */
    private void vibrateWithManager()
    {
        final VibratorManager vibratorManager = getVibratorManager();

        if (vibratorManager != null)
        {
            final Vibrator vibrator = vibratorManager.getDefaultVibrator();
            final VibrationEffect effect = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect);

            try
            {
                Thread.sleep(3000);
            }
            catch (final InterruptedException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            final VibrationEffect effect2 = VibrationEffect.createOneShot(500,VibrationEffect.DEFAULT_AMPLITUDE);
            vibrator.vibrate(effect2);
        }
        else
        {
            final Exception exception = new Exception("VibratorManager not available");
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * Same pattern as vibrateWithManager for versions before S. Each step has its own try, so a
     * failed first pulse still lets the sleep and second pulse run.
     */
    private void vibrateLegacy()
    {
        final Vibrator vibrator = getVibrator();

        if (vibrator != null && vibrator.hasVibrator())
        {
            try
            {
                // VibrationEffect needs API 26 (O); older versions fall back to the millisecond
                // overload.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                {
                    vibrator.vibrate(1000);
                }
            }
            catch (final Exception ignored)
            {
                ignored.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ignored);
            }

            try
            {
                Thread.sleep(3000);
            }
            catch (final InterruptedException ignored)
            {
                ignored.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ignored);
            }

            try
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                }
                else
                {
                    vibrator.vibrate(500);
                }
            }
            catch (final Exception ignored)
            {
                ignored.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ignored);
            }
        }
        else
        {
            final Exception exception = new Exception("Vibrator not available");
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void vibrate()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            vibrateLegacy();
        }
        else
        {
            vibrateWithManager();
        }
    }

    /**
     * Waits for notifyProgress to finish, including any vibration sleep, rather than interrupting
     * it.
     */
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
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            thread = null;
        }
    }

    @Override
    public ListenableFuture startWork()
    {
        thread = new Thread("Machine Cycle Progress Worker Request Thread")
        {
            @Override
            public void run()
            {
                notifyProgress();
            }
        };

        thread.start();

        // Completes when notifyProgress returns and reports success with the input data as output.
        return new WorkerFuture(thread, getInputData());
    }
}
