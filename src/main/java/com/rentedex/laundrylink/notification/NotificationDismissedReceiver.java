/*
 * Handles the broadcast sent when a machine's cycle progress notification is swiped away, and
 * stops tracking that machine. The notification id arrives as an intent extra. It is split into a
 * machine number plus split and alt flags, which are used to look up the tracked machine. The
 * lookup and stopTracking run on a new thread so onReceive returns at once, and any failure is
 * recorded to Crashlytics rather than thrown.
 */
package com.rentedex.laundrylink.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.rentedex.laundrylink.defs.Machine106;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;
import java.util.Objects;

import laundry.work.MachineStatus;
import laundry.MachineTracker;

public class NotificationDismissedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive (Context context, Intent intent)
    {
        new Thread("Notification Dismissed Thread")
        {
            @Override
            public void run()
            {
                try
                {
                    final BaseBundle extras = intent.getExtras();
                    // A missing extras bundle throws here; the catch below records it.
                    Objects.requireNonNull(extras);

                    // Read under the same key that MachineCycleProgressWorkerRequest writes into
                    // the delete intent; getInt yields 0 if the key is absent.
                    final int notificationId = extras.getInt(NotificationHelper.getNotificationIdExtraKey());
                    final Machine106 machine = MachineTracker.findTracked(String.valueOf(MachineStatus.stripFlags(notificationId)), MachineStatus.hasSplitFlag(notificationId), MachineStatus.hasAltFlag(notificationId));

                    // No match means the machine is no longer tracked, so there is nothing to
                    // stop.
                    if (machine != null)
                    {
                        // A false result is not thrown; it is logged as a non-fatal exception
                        // carrying the notification id.
                        if (!MachineTracker.stopTracking(machine))
                        {
                            final Exception exception = new Exception(String.format(Locale.US, "Failed to disable progress notification for a machine (Notification ID: %d)", notificationId));
                            FirebaseCrashlytics.getInstance().recordException(exception);
                        }
                    }
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }.start();
    }
}
