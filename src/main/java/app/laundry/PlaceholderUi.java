package app.laundry;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.laundry2.BluetoothEventHandler;
import app.laundry2.BluetoothResultHandler;
import app.laundry2.BluetoothStateHandler;
import blufi.BlufiSubscriber;
import bluetooth.callbacks.BluetoothUuids;

public abstract class PlaceholderUi {
    /**
     * Always returns null; callers must handle that.
     */
    public static Fragment emptyFragment() {
        return null;
    }

    /**
     * Does nothing and ignores every argument.
     */
    public static void setupEmptyView(BlufiSubscriber subscriber, BluetoothUuids uuids, BluetoothEventHandler eventHandler, BluetoothStateHandler stateHandler, BluetoothResultHandler resultHandler, Context context) {
    }

    public static void reset() {
    }
}
