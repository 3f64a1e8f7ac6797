package app.util;

import android.os.Looper;

/**
 * A thread that runs a Looper, so callbacks (location updates and the like) can be delivered off the
 * main thread. Start it, take its Looper with waitForLooper, and end it with stopLooper.
 */
public class LooperThread extends Thread {
    private final BooleanLatch looperReady = new BooleanLatch(false);
    private volatile Looper looper;

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        looperReady.open();
        Looper.loop();
    }

    /**
     * Blocks until the started thread has prepared its Looper.
     */
    public Looper waitForLooper() {
        looperReady.await();
        return looper;
    }

    /**
     * Lets the loop end once the messages already due are handled, so the thread can be joined.
     */
    public void stopLooper() {
        Looper current = waitForLooper();
        if (current != null) {
            current.quitSafely();
        }
    }
}
