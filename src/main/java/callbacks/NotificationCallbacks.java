package callbacks;

import app.laundry2.ActivityProvider;

import bluetooth.callbacks.MachineUpdateListener;

/**
 * What the notification side asks of the app: the current activity, the class to open when none is
 * up, and the report of a machine whose cycle finished.
 */
public interface NotificationCallbacks extends ActivityProvider, MachineUpdateListener {
}
