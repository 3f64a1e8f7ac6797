/*
 * Finishes TrackMachineThread when the alt pocket was already ready and the main pocket has no
 * minutes left or is not busy. It hides progress and enables rows.
 */
package com.rentedex.laundrylink.fragments;

class TrackMachineAltEndRunnable implements Runnable {
    final TrackMachineThread thread;

    TrackMachineAltEndRunnable(final TrackMachineThread thread) {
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
