/*
 * Finishes TrackMachineThread when the main pocket was already ready and the alt pocket has no
 * minutes left or is not busy. It hides progress and enables rows.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineAltIdleRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineAltIdleRunnable(final TrackMachineThread thread) {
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
