/*
 * Finishes TrackMachineThread when a machine without alt state has no minutes left or is not busy,
 * so nothing was tracked. It hides progress and enables rows.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineAltDoneRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineAltDoneRunnable(final TrackMachineThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        if (thread.fragment.getActivity() == null || thread.fragment.getActivity().isDestroyed())
            return;

        thread.fragment.dismissProgress();
        thread.fragment.refreshItems(true);
    }
}
