/*
 * Static helpers in which emptyFragment returns null, and setupEmptyView and reset accept their
 * calls without doing anything.
 */
package app.laundry;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class PlaceholderUi {
    public static Fragment emptyFragment() {
        return null;
    }

    public static void setupEmptyView(Object subscriber, Object uuids, Object eventHandler, Object stateHandler, Object resultHandler, Context context) {
    }

    public static void reset() {
    }
}
