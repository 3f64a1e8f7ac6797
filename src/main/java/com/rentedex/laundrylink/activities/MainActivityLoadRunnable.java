/*
 * Posted by MainActivityLoadThread to the main thread: unless the activity is destroyed, it
 * dismisses progress and calls loadLocation with the location id read in the background, a literal
 * "0" and the thread's query.
 */
package com.rentedex.laundrylink.activities;

class MainActivityLoadRunnable implements Runnable {

    final MainActivityLoadThread thread;

    final String query;

    MainActivityLoadRunnable(MainActivityLoadThread thread, String query) {
        super();
        this.thread = thread;
        this.query = query;
    }

    public void run() {
        if (thread.activity.isDestroyed()) {
            return;
        }

        thread.activity.dismissProgress();
        thread.activity.loadLocation(query, "0", thread.query);
    }
}
