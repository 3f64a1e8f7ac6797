package com.rentedex.laundrylink.notification.Workers;

import androidx.work.ListenableWorker;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Future over one worker thread. Once the thread has ended and been joined, the thread reference is
 * dropped, so no later call joins it again.
 */
public class ThreadJoinFuture implements ListenableFuture {

    private volatile Thread thread;
    private boolean cancelled = false;

    ThreadJoinFuture(Thread thread) {
        this.thread = thread;
    }

    private void joinThread() {

        //	If the thread has not been discarded...
        final Thread worker = this.thread;
        if(worker!=null) {
            try {
                worker.join();
            } catch(Exception e) {
                if(e instanceof InterruptedException)
                    Thread.currentThread().interrupt();
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                //	Once the thread has ended... Discard thread (so we never join again)
                if(!worker.isAlive())
                    this.thread = null;
            }
        }
    }

    private void joinThreadTimeout(long timeOutValue, TimeUnit timeOutUnits) throws InterruptedException {

        final Thread worker = this.thread;
        if(worker!=null) {

            try {
                long millis = timeOutUnits.toMillis(timeOutValue);
                if(millis>0)
                    worker.join(millis);
                // Dropped only once the thread has ended, so isDone reports a running thread.
                if(!worker.isAlive())
                    this.thread = null;
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // Rethrown so cancel() can report false. The thread reference stays set, so a
                // later call can join again.
                throw e;
            }
        }
    }

    @Override
    public ListenableWorker.Result get(){

        joinThread();

        return this.thread==null ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public ListenableWorker.Result get(long timeout,TimeUnit unit){

        try {
            joinThreadTimeout(timeout,unit);
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return this.thread==null ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning){

        // When interruption is allowed this interrupts the thread and waits only 1 ms, and cancelled
        // is set only if that wait did not throw. Otherwise it blocks until the thread ends.
        if(mayInterruptIfRunning) {
            try {
                final Thread worker = this.thread;
                if(worker!=null)
                    worker.interrupt();
                joinThreadTimeout(1,TimeUnit.MILLISECONDS);
                cancelled = true;
                return true;
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;
            }
        }
        joinThread();
        cancelled = true;
        return true;
    }

    @Override
    public void addListener(Runnable runnable, Executor executor){
        // The listener is handed to the executor once the thread has ended.
        final Thread worker = this.thread;
        new Thread("Thread Join Future Listener Thread") {
            @Override
            public void run() {
                if(worker!=null) {
                    try {
                        worker.join();
                    } catch(InterruptedException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                executor.execute(runnable);
            }
        }.start();
    }

    @Override
    public boolean isCancelled(){
        return this.cancelled;
    }

    @Override
    public boolean isDone(){

        try {
            // A 1 ms probe. If it throws, the reference stays set and the result is false unless cancelled.
            joinThreadTimeout(1,TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(this.thread==null || this.cancelled)
            return true;
        else
            return false;
    }
}
