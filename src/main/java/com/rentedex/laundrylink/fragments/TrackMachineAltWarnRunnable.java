/*
 * Finishes TrackMachineThread after it tracked the alt pocket of a machine whose main pocket was
 * already ready. It hides progress, enables rows, refreshes the menu, and warns when tracking did
 * not start.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineAltWarnRunnable implements Runnable {
    final TrackMachineThread thread;
    final boolean trackStarted;

    TrackMachineAltWarnRunnable(final TrackMachineThread thread, final boolean trackStarted) {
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
            thread.fragment.showWarningDialog();
    }
}
