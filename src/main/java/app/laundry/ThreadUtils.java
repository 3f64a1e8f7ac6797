package app.laundry;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.BooleanLatch;

/**
 * Simplifies code by hiding try and catch passages and provides better thread control in app fragments.
 */
abstract public class ThreadUtils {

    /**
     * Tries to run a target in activity that lets updating UI.
     *
     * @param dohere An activity
     * @param target Runnable target
     */
    public static void runOnActivity(final Activity dohere, final Runnable target){
        // With a null activity the target is silently not run.
        if(dohere == null)return;
        dohere.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                try{
                    // Exceptions are caught so that a failing target is printed and reported
                    // instead of crashing the UI thread.
                    target.run();
                }catch(Exception err){
                    err.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(err);
                }
            }
        });
    }

    /**
     * Ideally places passed target in UI main thread.
     *
     * @param target Runnable target
     */
    public static void postToMainThread(final Runnable target){
        // The target always runs later from the main queue, even when this is called on the main
        // thread.
        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable(){
            @Override
            public void run(){
                try{
                    target.run();
                }catch(Exception err){
                    err.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(err);
                }
            }

        });

    }

    /**
     * Runs a target in activity that lets updating UI and expected to wait in latch until done work.
     *
     * @param dohere an activity
     * @param target Runnable target
     */
    public static void runOnActivityAndWait(final Activity dohere, final Runnable target){
        final BooleanLatch latch = new BooleanLatch(false);

        // Nothing waits on the latch on this path, so a null activity returns at once.
        if(dohere == null)
            return;

        dohere.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    target.run();
                }catch(Exception err){
                    err.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(err);
                }
                // Opened after the catch, so the waiter is released even when the target throws an
                // exception.
                latch.open();
            }
        });

        // On the UI thread, runOnUiThread runs the target at once, so the latch is already open
        // here.
        latch.await();
    }

    /**
     * An event is ideally placed in event main queue and expected to be done in blocked Thread.
     *
     * @param target Runnable target
     */
    public static void postAndWait(final Runnable target){
        final BooleanLatch latch = new BooleanLatch(false);

        Handler handle = new Handler(Looper.getMainLooper());
        handle.post(new Runnable(){
            @Override
            public void run(){
                try{
                    target.run();
                }catch(Exception err){
                    err.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(err);
                }

                latch.open();
            }

        });
        // Must not be called on the main thread, because the posted runnable cannot run while the
        // main thread waits here.
        latch.await();

    }
}
