/*
 * A ListenableFuture that WorkManager receives from startWork, which counts as done once the
 * worker's thread has ended. Both get methods return a success result carrying the Data given at
 * construction. The thread field is cleared once the thread has been joined or found finished, and
 * isDone reports exactly that state. addListener waits on its own helper thread and then hands the
 * runnable to the executor, so listeners fire after the worker thread ends.
 */
package com.rentedex.laundrylink.notification.Workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class WorkerFuture implements ListenableFuture
{
    /**
     * Set by cancel only; it does not change what get returns.
     */
    private boolean cancelled = false;
    private Thread thread;
    /**
     * Returned as the output data of every success result.
     */
    private final Data workResult;

    WorkerFuture(final Thread thread, final Data workResult)
    {
        this.thread = thread;
        this.workResult = workResult;
    }

    /**
     * Clears the thread in finally, so even a failed join leaves isDone reporting true. An
     * interrupt is re-asserted on the calling thread.
     */
    private void joinThread()
    {
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (final Exception e)
            {
                if (e instanceof InterruptedException)
                {
                    Thread.currentThread().interrupt();
                }
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            finally
            {
                thread = null;
            }
        }
    }

    /**
     * Example: with a 1 ms timeout and a thread still running, the field is kept and isDone stays
     * false. Interruption is recorded and rethrown to the caller.
     */
    private void joinThreadTimed(final long timeout, final TimeUnit timeUnit) throws InterruptedException
    {
        if (thread != null)
        {
            try
            {
                thread.join(timeUnit.toMillis(timeout));
                // Cleared only once the thread has ended, so isDone reports a running thread.
                if (!thread.isAlive())
                {
                    thread = null;
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                throw e;
            }
        }
    }

    @Override
    public ListenableWorker.Result get()
    {
        joinThread();
        return ListenableWorker.Result.success(workResult);
    }

    @Override
    public ListenableWorker.Result get(final long timeout, final TimeUnit timeUnit) throws InterruptedException
    {
        joinThreadTimed(timeout, timeUnit);
        return ListenableWorker.Result.success(workResult);
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning)
    {
        if (mayInterruptIfRunning)
        {
            try
            {
                // Interrupts the thread, then waits at most 1 ms. Returns false only if that
                // wait throws.
                if (thread != null)
                {
                    thread.interrupt();
                }
                joinThreadTimed(1, TimeUnit.MILLISECONDS);
                cancelled = true;
                return true;
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return false;
        }

        // Without interruption, cancel waits for the thread to finish before marking the future
        // cancelled.
        joinThread();
        cancelled = true;
        return true;
    }

    @Override
    public void addListener(final Runnable runnable, final Executor executor)
    {
        // The listener runs once the worker thread has ended.
        final Thread worker = thread;
        new Thread("Worker Future Listener Thread")
        {
            @Override
            public void run()
            {
                // A null thread, already joined, lets the runnable go to the executor right away.
                if (worker != null)
                {
                    try
                    {
                        worker.join();
                    }
                    catch (final InterruptedException e)
                    {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                executor.execute(runnable);
            }
        }.start();
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    @Override
    public boolean isDone()
    {
        // Each call waits at most 1 ms; a failure is recorded and the current state is still
        // returned.
        try
        {
            joinThreadTimed(1, TimeUnit.MILLISECONDS);
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return (thread == null);
    }
}
