package app.util;

/**
 * A manual-reset event. While open, every wait returns at once; close makes later waits block
 * until the next open. The waits are not interruptible.
 */
public class BooleanLatch {
    private boolean opened;

    public BooleanLatch(boolean opened) {
        this.opened = opened;
    }

    /**
     * Opens the latch and wakes every waiting thread.
     */
    public synchronized void open() {
        opened = true;
        notifyAll();
    }

    public synchronized void close() {
        opened = false;
    }

    /**
     * Waits until the latch is open.
     */
    public synchronized void await() {
        boolean interrupted = false;
        while (!opened) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until the latch is open or the time passes.
     *
     * @param timeoutMs Most milliseconds to wait, 0 or less does not wait
     * @return true if the latch is open
     */
    public synchronized boolean awaitTimeout(long timeoutMs) {
        boolean interrupted = false;
        long deadline = System.currentTimeMillis() + timeoutMs;
        long remaining = timeoutMs;
        while (!opened && remaining > 0) {
            try {
                wait(remaining);
            } catch (InterruptedException e) {
                interrupted = true;
            }
            remaining = deadline - System.currentTimeMillis();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return opened;
    }
}
