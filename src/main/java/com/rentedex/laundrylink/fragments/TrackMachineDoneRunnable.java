/*
 * Finishes TrackMachineThread when a split machine's own pocket has no minutes left or is not
 * busy, so nothing was tracked. It hides progress, enables rows and refreshes the options menu.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineDoneRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineDoneRunnable(final TrackMachineThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.refreshItems(true);
        thread.fragment.getActivity().invalidateOptionsMenu();
    }
}
