/*
 * Finishes TrackMachineThread after it tracked a machine without alt state. It hides progress,
 * enables rows and refreshes the menu, and shows the error dialog, not the warning, when tracking
 * did not start.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineAltErrorRunnable implements Runnable {
    final TrackMachineThread thread;
    final boolean trackStarted;

    TrackMachineAltErrorRunnable(final TrackMachineThread thread, final boolean trackStarted) {
        this.thread = thread;
        this.trackStarted = trackStarted;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.refreshItems(true);
        thread.fragment.getActivity().invalidateOptionsMenu();

        if (!trackStarted)
            thread.fragment.showErrorDialog();
    }
}
