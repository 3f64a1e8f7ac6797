package sync;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A non-reentrant lock: one holder at a time, and any thread may release it. CommonUtils.lock
 * takes it without giving up on an interrupt.
 */
public class StateLock implements Lock {
    private boolean locked;

    @Override
    public synchronized void lock() {
        boolean interrupted = false;
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void lockInterruptibly() throws InterruptedException {
        while (locked) {
            wait();
        }
        locked = true;
    }

    @Override
    public synchronized boolean tryLock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    /**
     * @return true if the lock was taken within the given milliseconds
     */
    public boolean tryLock(long millis) throws InterruptedException {
        return tryLock(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        long deadline = System.currentTimeMillis() + unit.toMillis(time);
        while (locked) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        locked = true;
        return true;
    }

    @Override
    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }

    /**
     * Same as unlock.
     */
    public void close() {
        unlock();
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }
}
