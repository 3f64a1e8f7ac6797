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

    private Thread thread;
    private boolean cancelled = false;

    ThreadJoinFuture(Thread thread) {
        this.thread = thread;
    }

    private void joinThread() {

        //	If the thread has not been discarded...
        if(this.thread!=null) {
            try {
                this.thread.join();
            } catch(Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                //	Regardless of result of join... Discard thread (so we never join again)
                this.thread = null;
            }
        }
    }

    private void joinThreadTimeout(long timeOutValue, TimeUnit timeOutUnits) throws InterruptedException {

        if(this.thread!=null) {

            try {
                this.thread.join(timeOutUnits.toMillis(timeOutValue));
                // Dropped only once the thread has ended, so isDone reports a running thread.
                if(!this.thread.isAlive())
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

        return ListenableWorker.Result.success();
    }

    @Override
    public ListenableWorker.Result get(long timeout,TimeUnit unit){

        joinThread();

        return ListenableWorker.Result.success();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning){

        // When interruption is allowed this waits only 1 ms, and cancelled is set only if that
        // wait did not throw. Otherwise it blocks until the thread ends.
        if(mayInterruptIfRunning) {
            try {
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
            // A 1 ms probe. If it throws, the reference stays set and the result is false.
            joinThreadTimeout(1,TimeUnit.MILLISECONDS);
        } catch(Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(this.thread==null)
            return true;
        else
            return false;
    }
}
