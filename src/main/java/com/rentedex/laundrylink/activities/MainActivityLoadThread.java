/*
 * Reads the current location id from the user session on a separate thread, then posts a
 * MainActivityLoadRunnable holding that id and this thread to the main thread, where the activity
 * is updated.
 */
package com.rentedex.laundrylink.activities;

import app.laundry.ThreadUtils;

import com.rentedex.laundrylink.SharedApplication;

class MainActivityLoadThread extends Thread {

    final MainActivity activity;

    final String query;

    MainActivityLoadThread(MainActivity activity, String query) {
        super();
        this.activity = activity;
        this.query = query;
    }

    public void run() {
        final SharedApplication application = SharedApplication.getInstance();
        final String locationId = application.getUserSession().getLocationId();
        ThreadUtils.postToMainThread(new MainActivityLoadRunnable(this, locationId));
    }
}
