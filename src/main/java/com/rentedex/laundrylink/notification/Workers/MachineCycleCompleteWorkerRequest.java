/*
 * Schedules a one-shot job whose delay runs until the later of the tracked main and alt cycle
 * times. When the job runs, it watches the tracked machine until tracking ends. startWork creates
 * a cancel latch and a private thread, and that thread polls MachineTracker every 100 ms. The
 * thread exits when the machine is no longer tracked or when onStopped opens the latch and joins
 * it. The WorkerFuture handed to WorkManager completes when the thread ends, with a success result
 * that carries the input data.
 */
package com.rentedex.laundrylink.notification.Workers;

import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.rentedex.laundrylink.defs.Machine106;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import laundry.MachineTracker;
import laundry.work.MachineWorkData;

import app.util.BooleanHolder;
import app.util.BooleanLatch;
import app.util.CommonUtils;
import app.util.ObjectHolder;

public class MachineCycleCompleteWorkerRequest extends ListenableWorker
{

    /**
     * Created in startWork before the thread starts; onStopped opens it to end the polling loop.
     */
    private BooleanLatch cancelFlag;
    private Thread thread;

    /**
     * Example: at 10:00 with timeCycleStarted 10:20 and timeCycleEnd 10:35, tracking both gives
     * max(1200, 2100) = 2100 seconds, tracking only main gives 1200 and only alt gives 2100.
     * Throws when neither side is tracked.
     */
    public static OneTimeWorkRequest createCompleteWorkRequest(final Machine106 machine, final boolean mainTracked, final boolean altTracked, final Date btCycleStarted109, final Date btCycleEnd109, final Date timeCycleStarted, final Date timeCycleEnd)
    {
        final Date timeNow = new Date();
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        final WorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MachineCycleCompleteWorkerRequest.class);
        long delaySeconds;

        // Calculate new delay based upon remaining time for both Main and Alt
        if (mainTracked && altTracked)
        {
            delaySeconds = CommonUtils.secondsBetween(timeNow, timeCycleStarted);

            if (delaySeconds < CommonUtils.secondsBetween(timeNow, timeCycleEnd))
            {
                delaySeconds = CommonUtils.secondsBetween(timeNow, timeCycleEnd);
            }
        }
        else if (mainTracked && !altTracked)
        {
            delaySeconds = CommonUtils.secondsBetween(timeNow, timeCycleStarted);
        }
        else if (!mainTracked && altTracked)
        {
            delaySeconds = CommonUtils.secondsBetween(timeNow, timeCycleEnd);
        }
        else
        {
            // No request is built when neither side is tracked, so callers must pass at least one
            // true flag.
            throw new RuntimeException("Nothing to track");
        }

        // Neither charging nor a non-low battery is required, so the job runs as soon as its delay
        // has passed.
        constraintsBuilder.setRequiresCharging(false);
        constraintsBuilder.setRequiresBatteryNotLow(false);

        builder.setConstraints(constraintsBuilder.build());
        builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        // Passes false in the position where the progress worker passes its altOnly value.
        builder.setInputData(MachineWorkData.toWorkData(machine, mainTracked, altTracked, btCycleStarted109,
                btCycleEnd109, timeCycleStarted, timeCycleEnd, false));

        return (OneTimeWorkRequest) builder.build();
    }

    public MachineCycleCompleteWorkerRequest(Context appContext, WorkerParameters workerParams)
    {
        super(appContext, workerParams);
    }

    /**
     * Decodes the machine from the input data, then loops until tracking ends or the latch is
     * opened.
     */
    private void trackMachines()
    {
        // Each holder starts with a non-null default before fromWorkData fills it.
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

        boolean isTracked = true;

        while (isTracked)
        {
            // Waits up to 100 ms; a true result ends the loop at once, which is how onStopped
            // stops it.
            if (cancelFlag.awaitTimeout(100L))
            {
                break;
            }

            // Re-reads tracking state each pass, so clearTracked or stopTracking calls made by
            // other code in this package end the loop within about 100 ms.
            isTracked = MachineTracker.isTracked(machineHolder.getValue());
        }
    }

    @Override
    public void onStopped()
    {
        super.onStopped();

        // A null latch means startWork never ran, so there is no thread to stop.
        if (cancelFlag != null)
        {
            // Tell the thread that it needs to be cancelled.
            cancelFlag.open();

            if (thread != null)
            {
                try
                {
                    // Returns once trackMachines sees the opened latch, usually within one 100 ms
                    // wait.
                    thread.join();
                }
                catch (final InterruptedException e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // Cleared so a repeated onStopped does not join again.
                thread = null;
            }
        }
    }

    @Override
    public ListenableFuture startWork()
    {
        thread = new Thread("Machine Cycle Complete Worker Request Thread")
        {
            @Override
            public void run()
            {
                trackMachines();
            }
        };

        // Must be assigned before thread.start so trackMachines never reads a null latch; starting
        // the thread makes this write visible to it.
        cancelFlag = new BooleanLatch(false);
        thread.start();

        // Completes when the polling thread ends and reports success with the input data as
        // output.
        return new WorkerFuture(thread, getInputData());
    }
}
