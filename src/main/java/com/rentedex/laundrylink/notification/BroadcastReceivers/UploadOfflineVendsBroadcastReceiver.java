/*
 * Forwards every broadcast it receives to an optional UploadListener by calling onUploadRequested,
 * and does nothing when no listener is set.
 */
package com.rentedex.laundrylink.notification.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callbacks.UploadListener;

public class UploadOfflineVendsBroadcastReceiver extends BroadcastReceiver
{

    UploadListener listener;

    /**
     * Leaves the listener null, so onReceive ignores broadcasts until an instance built with a
     * listener is used.
     */
    public UploadOfflineVendsBroadcastReceiver() {
    }

    public UploadOfflineVendsBroadcastReceiver(UploadListener listener)
    {
        this.listener = listener;
    }

    /**
     * After this call later broadcasts are dropped without reaching the listener.
     */
    public void clearListener()
    {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (listener != null)
        {
            listener.onUploadRequested();
        }
    }
}
